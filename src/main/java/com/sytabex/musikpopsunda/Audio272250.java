/*
 * Shows one audio playlist in a RecyclerView under a music control bar, and controls playback
 * through a bound AudioService and a bound AudioCacheService. The playlist is built directly from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio272250_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three receivers, and onStop undoes all of it.
 * The player connection callback reconciles the activity's playlist with the one the service
 * holds, and the cache connection starts CacheTask to bring cache entries in line with playback.
 * Shuffle and repeat modes live in a shared preferences file and are pushed to the local playlist,
 * the service and the indicator icons together.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public
class Audio272250
	extends AndromoActivity
	implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent is
	 * reachable under the "material" theme.
	 */
	final private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last toolbar swatch colour passed to onToolbarSwatchReady, painted as the music control
	 * background; stays 0 until a swatch other than -1 arrives.
	 */
	private int swatchColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * When true, the first of the player connection callback or refreshPlaylistAdapter to find
	 * both a playlist and a service plays track 0, then clears this flag so playback starts only
	 * once.
	 */
	private boolean startPlaybackPending;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and kept
	 * across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed;
	 * showRefreshAction and hideRefreshAction check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the track arrays need expansion by the playlist manager; this decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private ServiceConnection playerConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Tracks the cache service binding; onStart binds only while this is false, and onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	/**
	 * Reconciliation task started on each cache connection; onStop cancels it so it cannot post
	 * results to a stopped activity.
	 */
	private Audio272250.CacheTask cacheTask;
	private CacheSession cacheState;

	/**
	 * serviceBound is set by the connection callback and serviceBinding by the caller; together
	 * they keep onStart from binding a second time while a bind is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Starting ARGB colours for the control icons; applyToolbarColors replaces both, and
	 * inactiveColor equals activeColor when no toolbar theme is found.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Drives the blinking elapsed-time label shown while playback is paused; blinkOn holds the
	 * phase of the next tick.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkOn = false;
	/**
	 * Self-reposting runnable that refreshes the seek bar once a second while the service reports
	 * it is playing.
	 */
	private Runnable progressUpdater;
	private static boolean sDefaultEnabled = true;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved and restored with the activity.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so quick mode toggles replace the text of one toast instead of stacking
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils once per instance.
	 */
	int defaultColor = -1;

	private View trackInfoView;
	/**
	 * Track-info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so an
	 * open dialog or a lookup in progress survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up for dialog 3; non-null only while a lookup is pending.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI last recorded by isNewBadHtml; a live stream whose URI matches it is shown with empty
	 * metadata instead of being fetched again. It is volatile because lookup callbacks may run off
	 * the main thread.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

	/**
	 * Request kind (1 ringtone, 2 notification, 3 alarm) and playlist position carried across
	 * permission dialogs and results; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity, which for an Android activity is the main thread.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 when the default display is unavailable.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the two service connections, the blink runnable and the progress runnable once per
	 * instance, so the same connection objects can later be passed to unbindService.
	 */
	public
	Audio272250() {
		super();
		handler = new Handler();
		this.playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is expected to be a ServiceBinder holding a reference to the
				// AudioService; any other binder type throws a ClassCastException here.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				updateSeekBar();
				// A service that was already paused when the activity bound to it gets the
				// blinking time label straight away.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (Audio272250.this.playlist != null && audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's playlist
					// with index 0 and no autoplay, so binding alone never starts playback.
					if (playlist == null || playlist.size() == 0) {
						audioService.setPlaylist(Audio272250.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (Audio272250.this.playlist.isSameAs(playlist)) {
						Audio272250.this.playlist = playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}

					if (startPlaybackPending) {
						int index = 0;

						playTrackAt(index);
						startPlaybackPending = false;
					}
				}
				// The icons are refreshed after binding because both getters can fall back to the
				// service's modes.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// sets it to null.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// The cache state file for this screen is requested from the cache service before
				// CacheTask starts reading cache entries for the playlist.
				audioCacheService.requestCacheFile(CACHE_FILENAME);

				cacheTask = new CacheTask();
				cacheTask.activity = Audio272250.this;
				cacheTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// A lost cache connection also drops the cached session state.
				cacheState = null;
			}
		};

		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Each tick flips blinkOn, so the label alternates between visible and invisible;
				// the first tick hides it because blinkOn starts false.
				if (currentTimeView != null) {
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = (!blinkOn);
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				// The runnable does nothing once the service is gone, and it stops rescheduling
				// when the seek bar has been dropped in onStop.
				if (audioService == null)
					return;
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position yet, so the time label
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// It reschedules only while playing; a pause or stop ends the loop until
					// updateSeekBar posts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};
	}

	/**
	 * Builds the share text for an item. For example, title "Song", artist "A" and year "1999"
	 * with no album give "Song (A, 1999)". A remote item gets a space and its URI appended. With
	 * no title the URI alone is used, or an empty string if there is no URI. The result is always
	 * wrapped in the listening_to string resource, and a null item yields that resource with an
	 * empty argument.
	 */
	private String formatListeningText(AudioItem item) {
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
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder sb = new StringBuilder(text);
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) sb.append(", ").append(album);
						if (hasYear) sb.append(", ").append(year);
					}
					else if (hasAlbum) {
						sb.append(album);
						if (hasYear) sb.append(", ").append(year);
					}
					else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
					text = sb.toString();
				}

				// Only items that report isRemote get their address in the share text; local
				// assets and files do not.
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Hands the playlist to the manager through its static setter, then starts the manager service
	 * with the save action and the JSON file name that loadPlaylist and expandPlaylist also use.
	 */
	private void savePlaylist() {
		Intent pmIntent = new Intent(
			"com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.SAVE", null, this, Audio272250_PlaylistManager.class);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272250_playlist.json");
		Audio272250_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(pmIntent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Second step of setting a sound, reached after the system write-settings check passes. It
	 * stores the request, then either asks for storage permission or, if that is already granted,
	 * calls setRingtone right away. Request type 3 (alarm) maps to setRingtone type 4, because
	 * getSetTypeLabel accepts only 1, 2 and 4.
	 */
	private void handleRingtonePermission(int type, final int position) {
		this.pendingRequestCode = type;
		this.pendingRequestValue = position;

		int hasPermission =
			android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission, the request type itself becomes the permission request code,
		// so onRequestPermissionsResult switches on the same values 1 to 3.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is read back from the field here because the
								// dialog runs after this method has returned.
								ActivityCompat.requestPermissions(
									Audio272250.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio272250.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								// Declining, or any other button, clears the pending request so a
								// later onActivityResult cannot replay it.
								Audio272250.this.pendingRequestCode = -1;
								Audio272250.this.pendingRequestValue = -1;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without choosing a button clears the pending
						// request in the same way.
						Audio272250.this.pendingRequestCode = -1;
						Audio272250.this.pendingRequestValue = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, clickListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Already have permission for the ringtone:
			switch (type) {
				case 1:
					setRingtone(position, 1);
					break;
				case 2:
					setRingtone(position, 2);
					break;
				case 3:
					setRingtone(position, 4);
					break;
				default:
					break;
			}
			// The request has been served directly, so nothing stays pending.
			this.pendingRequestCode = -1;
			this.pendingRequestValue = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back-button
	 * dismissal goes to the cancel listener instead.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener confirmListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, confirmListener).
			setNegativeButton(android.R.string.cancel, confirmListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * First step of setting a sound when the app may not write system settings. It stores the
	 * request and offers the system screen for this package. The result comes back to
	 * onActivityResult with request code 50, which resumes the request through
	 * handleRingtonePermission.
	 */
	private void handleWriteSettingsPermission(int requestCode, final int position) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestValue = position;

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
						// Request code 50 must match the check in onActivityResult.
						Audio272250.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						// Any answer other than the positive button drops the pending request.
						Audio272250.this.pendingRequestCode = -1;
						Audio272250.this.pendingRequestValue = -1;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio272250.this.pendingRequestCode = -1;
				Audio272250.this.pendingRequestValue = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);

			// Group 6 opens track info and is offered only when the item exists.
			menu.add(
				6,
				position,
				0,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones can only be set on devices with a phone radio:
		if (ringtoneMenuEnabled && isCellularDevice()) {
			menu.add(
				1,
				position,
				0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(
				2,
				position,
				0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(
				3,
				position,
				0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(
				4,
				position,
				0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the playlist position set when the context menu was built, not a
		// menu resource id.
		int position = menuItem.getItemId();
		if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {

			//-------------
			// Set Ringtone
			//-------------
			case 1: {
				if (!ringtoneMenuEnabled)
					break;
				// The chain runs from the write-settings check, then to the storage permission,
				// then to setRingtone; each step stores the position so it can continue after a
				// system dialog returns.
				if (canWriteSettings()) {
					handleRingtonePermission(1, position);
				}
				else {
					handleWriteSettingsPermission(1, position);
				}
				break;
			}
			//--------------
			// Set Notification Sound
			//--------------
			case 2: {
				if (!notificationMenuEnabled)
					break;
				if (canWriteSettings()) {
					handleRingtonePermission(2, position);
				}
				else {
					handleWriteSettingsPermission(2, position);
				}
				break;
			}
			//--------------
			// Set Alarm Sound
			//--------------
			case 3: {
				if (!alarmMenuEnabled)
					break;
				if (canWriteSettings()) {
					handleRingtonePermission(3, position);
				}
				else {
					handleWriteSettingsPermission(3, position);
				}
				break;
			}
			//-----
			// Share
			//-----
			case 4: {
				if (!shareMenuEnabled)
					break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String text = formatListeningText(item);
						// Falls back to a share text built from the app name when the formatted
						// text is empty.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			//----------
			// Track info
			//----------
			case 6: {
				if (playlist == null) break;
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// The item is kept and progress dialog 3 is shown; onPrepareDialog for id 3
					// then starts the actual lookup.
					item.type.isLiveStream();
					this.trackInfoItem = item;
					showDialog(3);
				}
				break;
			}
			case 11: {
				if (playlist == null) break;
				AudioItem item = playlist.getItem(position);
				// Downloads are only started for cacheable items that are not live streams; this
				// group asks for autoplay after download.
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					// When the cache service is bound it is called directly; otherwise the same
					// request goes out as a DOWNLOAD intent that starts the service.
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, true);
					}
					else {
						Intent intent = new Intent(
							"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
						intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case 12: {
				if (playlist == null) break;
				AudioItem item = playlist.getItem(position);
				// The same as group 11, except autoplay is false in both the direct call and the
				// intent.
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false, false);
					}
					else {
						Intent intent = new Intent(
							"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
						intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}
			case 13: {
				if (playlist == null) break;
				// Cancelling a download requires a bound cache service; when it is unbound the
				// selection is simply consumed.
				if (audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			//----------
			// Play track
			//----------
			case 14: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						// Pausing applies only when the service holds this playlist and the chosen
						// row is its current track; other rows are ignored.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						// Stop follows the same rule as pause: the service must hold this playlist
						// and the row must be its current track.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 18: {
				if (audioService != null) {
					if (playlist != null) {
						boolean adjusted = false;
						// Restart from the beginning: the current track seeks the player to 0, and
						// any track with a bound cache service gets its stored progress reset to
						// 0. The list is redrawn only when one of these actually happened.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							adjusted = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							adjusted = true;
						}
						if (adjusted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist == null) break;
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Deletes the cache file directly when the cache service is bound, otherwise
					// through a DELETE intent carrying the item's URI.
					if (audioCacheService != null)
						audioCacheService.deleteCacheFile(item.uri);
					else {
						Intent intent = new Intent(
							"com.sytabex.musikpopsunda.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				break;
			}
			//---------
			// Default
			//---------
			default: {
				// Groups not listed here are passed on to the base activity.
				return super.onContextItemSelected(menuItem);
			}
		}
		// Every listed group reports the item as handled, even when one of its guards stopped the
		// action.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272250_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only through the shared theme helper's check for the
		// "material" theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from handleWriteSettingsPermission. The permission is checked again,
		// because the settings screen returns without reporting the user's choice in the result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes only when both pending values survived, for example when no dialog
				// cancel cleared them in the meantime.
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					handleRingtonePermission(pendingRequestCode, pendingRequestValue);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		// The base activity still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The music control bar buttons and the shuffle and repeat indicators all route through
		// here by view id.
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the current playlist to the service, then asks for the playlist's current
			// index, or 0 without a playlist, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist it moves to the previous track itself;
			// otherwise only the local selection moves and the list is redrawn, without starting
			// playback.
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// The local advance is marked MANUAL, as a user skip rather than an
					// end-of-track advance.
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
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
				               getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
				               getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272250_activity_title);

		// Inflate music control bar:
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the music_controls layout; NO_ID as the inflated id lets the
			// inflated root keep the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// If still null, hide it:
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if still null, since updatePlayPauseButtons may have cached
		// them already.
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

		// The layout must contain R.id.recycler, because the next line uses it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = AppUtils.getDefaultColor(this);

		// This local value is true when a restored lookup was still in progress or the info dialog
		// was open. Either case, like the field, turns off the age limit on the playlist load
		// below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = (trackInfoItem != null) || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the refresh flags so the options menu rebuilt after rotation matches the
			// previous one.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		startPlaybackPending = false;
		// When the playlist manager is idle, this screen chooses its source itself. If the manager
		// is busy, its running work will report back through PlaylistManagerReceiver.
		if (!Audio272250_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio272250_track_types,
				R.array.Audio272250_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;

				// Load with a time limit unless track info is being shown
				long maxAgeMillis = 0;
				if (!this.showingTrackInfo && !showingTrackInfo) {
					// 86400000 ms is 24 hours, so a saved playlist older than a day is not reused.
					// When track info is involved, 0 is passed instead.
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A playlist that needs no expansion is built in place from the four resource
				// arrays, using the stored shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio272250/playlist_755302_544913_272250";
				Playlist.PlaylistExpander withTracks =
					playlistExpander.fromResources(this, R.array.Audio272250_track_files,
					                            R.array.Audio272250_track_titles,
					                            R.array.Audio272250_track_descriptions,
					                            R.array.Audio272250_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				this.playlist = withTracks.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable flag is worked out again;
			// on recreation the restored values are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio272250_track_types,
					R.array.Audio272250_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Show refresh progress while still expanding:
			if (Audio272250_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control buttons should affect music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		// The rotation is recorded when a default display is available; otherwise it stays -1.
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}

		// Apply the toolbar theme colors to the music controls:
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// View track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setIcon(0).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear showingTrackInfo so the dialog is not
							// restored after the next recreation.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			}
			case 3: {
				// Progress while the track info is fetched
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup, forgets its
						// item and removes the dialog, so a later lookup gets a fresh progress
						// dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDlg;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base activity's three-argument overload finishes the menu, with false as its last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share prefers the service's now-playing text unless it is empty or equals the
			// no_track text. A remote current item adds its URI. Without a service track the
			// playlist's current item is formatted, and an empty result falls back to the app
			// name.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (text.length() > 0) text += " ";
							text += item2.uri;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = formatListeningText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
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
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Refresh saves the list position and playback state first, then expands the
				// playlist again from the resource arrays.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position, playback state and current track are saved on every pause so
		// refreshPlaylistAdapter can restore the scroll later.
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section (artist, album, year, shoutcast, description) has a heading, a divider
			// and a text view; all three are hidden when the value is null or empty, and shown
			// with the text otherwise.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView tv;
				TextView tv2;
				View heading;
				View line;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						// A missing title is replaced with the track_has_no_title string rather
						// than hiding the title row.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv2 != null) {
						tv2.setText(trackInfoArtist);
						tv2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv2 != null)
						tv2.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv2 != null) {
						tv2.setText(trackInfoAlbum);
						tv2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv2 != null)
						tv2.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv2 != null) {
						tv2.setText(trackInfoYear);
						tv2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv2 != null)
						tv2.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv2 != null) {
						tv2.setText(trackInfoShoutcast);
						tv2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv2 != null)
						tv2.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv2 != null) {
						tv2.setText(trackInfoDescription);
						tv2.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is restored in a posted runnable because the ScrollView
							// cannot scroll to trackInfoScrollY before the new text has been laid
							// out.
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv2 != null)
						tv2.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Preparing dialog 3 starts the lookup for trackInfoItem. Live streams fetch HTML
			// unless the URI matches lastBadHtml, assets read metadata from an asset file
			// descriptor, and anything else reads from the URI.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				boolean isStream = item.type.isLiveStream();
				if (isStream) {
					// A stream whose URI equals lastBadHtml skips the fetch and goes straight to
					// the dialog with empty metadata.
					if (isNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						TrackLookupListener callback =
							new TrackLookupListener(this, item);
						HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					this.trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// The callback swaps dialogs: it removes the progress dialog, fills
							// the info fields (empty strings when info is null), clears the
							// pending item and shows dialog 2.
							removeDialog(3);
							// Display the metadata
							trackInfoTask = null;
							trackInfoTitle = item.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoItem = null;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							// Prefix the playlist folder to the asset path:
							String fromUri = item.uri;
							// this.playlist may still be null here. Its folder, when set, prefixes
							// the asset path, so "a.mp3" in folder "music" opens "music/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fromUri = folder + "/" + fromUri;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, for example when it is missing.
							AssetFileDescriptor fd = getAssets().openFd(fromUri);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// When the asset cannot be opened, the dialog is still shown
								// through a posted task so the progress dialog does not stay up.
								handler.post(new ShowTrackDialogTask(this, item));
							}
						}
					}
					else {
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					// With no item to look up, as after a recreation that restored none, an error
					// task is posted instead.
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: menuItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					default: menuItemId = R.id.repeat_mode_off; break;
				}
				item = submenu.findItem(menuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
		// The request codes are the request types from handleRingtonePermission; 1, 2 and 3 map to
		// setRingtone types 1, 2 and 4, using the position stored in pendingRequestValue.
		switch (requestCode) {
			case 1: {
				// An empty result array, as when the request is interrupted, counts as not
				// granted.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed to the base activity.
		this.pendingRequestCode = -1;
		this.pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED status re-runs the
		// expansion, SAVED reloads the saved file with the one-day age limit, and any other status
		// leaves the playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio272250_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so a rotated screen reopens the
		// description at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View tv = trackInfoView.findViewById(R.id.scrollview);
			if (tv != null) {
				trackInfoScrollY = tv.getScrollY();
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
		super.onStart();

		// The player type is reread from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the media service:
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Ringtone setter
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Playlist load/save
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		//----------------------------------
		// Seek bar and current time elapsed
		//----------------------------------
		updateSeekBar();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio272250_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		//---------
		// Services
		//---------
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// The cached views are dropped so the next updateSeekBar and setTrackTitle look them up
		// again; a null trackTitleView also makes updateSeekBar rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The blinking is stopped and the time label left visible, so the screen never resumes
		// with it hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
		// A swatch of -1 leaves the background unchanged, but the text colour is still applied.
		if (toolbarSwatch != -1) {
			swatchColor = toolbarSwatch;

			// Apply the color to the music controls:
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int textColor) {
		// Apply the colors to the controls:
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Elapsed
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(
				activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive colour; their update methods switch to the
		// active colour when the mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException, so
	 * setRingtone must be called with one of those codes.
	 */
	private String getSetTypeLabel(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setCurrentTime(String timeSpan) {
		// The view is looked up lazily and cached; if the layout has no such view the call does
		// nothing.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timeSpan);
		}
	}

	// Cache state file requested from the cache service
	final private static String CACHE_FILENAME = "Audio272250_cache.dat";

	private void setTotalTime(String timeSpan) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timeSpan);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when no title view is found, so it can still be saved in the
		// instance state.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Selects the index in the local playlist, reads the item through the adapter and, with a
	 * service reference, makes the service play that index from this playlist. The recyclerView
	 * must already exist; without an adapter or item nothing is played.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes updateSeekBar write the new now-playing
				// text, since it sets the title only while this field is null.
				trackTitleView = null;

				// If the service was reached but the binding has since dropped, it binds again
				// with the same play intent; otherwise the seek bar is refreshed for the new
				// track.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxAgeMillis limits how old that file may
	 * be, and its outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent pmIntent = new Intent(
			"com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.LOAD", null, this, Audio272250_PlaylistManager.class);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272250_playlist.json");
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pmIntent);
	}

	private void expandPlaylist() {
		Intent pmIntent = new Intent(
			"com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272250_PlaylistManager.class);
		// The manager is seeded with an empty playlist that carries the key, modes and class name;
		// the manager then fills it from the four resource arrays whose ids follow.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio272250/playlist_755302_544913_272250";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio272250_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272250_track_files);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272250_track_titles);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272250_track_descriptions);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272250_track_types);
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272250_playlist.json");
		// Call to save itself when done
		pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);

		// Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as context and as both listeners;
			// later calls only swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				// Need to instantiate and assign:
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this, this, this,
						this.playlist, R.layout.audio_list_row_audio272250));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}

			// Restore last position the list:
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the first fully visible row saved by savePlaybackState, or to
				// row 0 when none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (startPlaybackPending && this.playlist != null && audioService != null) {
				boolean playlistIsSame = this.playlist.isSameAs(audioService.getPlaylist());
				// A pending start plays track 0 only if the service is stopped, or is paused on
				// another playlist, so a paused session of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrackAt(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE from the shared activity preferences with OFF as default; valueOf
		// throws IllegalArgumentException for a stored name that is not a constant.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// The new mode goes to the service, the local playlist, the icon and the preferences in
		// turn; commit writes the preference synchronously before the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				// OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active,
				// and ALL_TRACKS the plain icon active.
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name makes valueOf
		// throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local playlist right away; turning it off only
			// changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist sl = (audioService != null) ? audioService.getPlaylist() : null;
		if (sl != null) {
			sl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when there is no local
				// playlist or hasSameOrder reports that the two orders differ.
				if (this.playlist == null || !sl.hasSameOrder(this.playlist)) {
					sl.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE only recolours the current icon active; every other mode resets the shuffle
			// icon and colours it inactive.
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private boolean isCellularDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as cellular; otherwise any phone type other than NONE
		// does.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise records the
		// request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop drops the reference.
		this.seekBar =
			(SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it stays
			// disabled and keeps its last progress.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// Position and duration of -1 both show as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) setTotalTime(TimeFormatter.format(position));
					else setTotalTime("0:00");
					// Starts the once-a-second progress loop when the service is already playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Called as user slides thumb while touching the control
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces the play button only while playing and while the service holds
		// this playlist; in every other case play is shown.
		boolean showPauseButton = (
			playing &&
			isServicePlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True when the service exists and holds the same playlist as this activity; it does not
		// check whether playback is running.
		return (
			audioService != null &&
			this.playlist != null &&
			this.playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasCachedFile(String uri) {
		if (audioCacheService == null)
			return false;
		// Null or empty URIs and an unbound cache service all count as not cached; otherwise the
		// cache path is checked for an existing file.
		if (uri == null || uri.length() == 0) return false;
		String cachePath = audioCacheService.getFilePath(uri);
		return (new File(cachePath)).exists();
	}

	private boolean isNewBadHtml(String html) {
		// True when the URI is non-null and differs from lastBadHtml; the field itself is not
		// changed here.
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings permission, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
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

	private void setRingtone(int position, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage,
		// no playlist, an invalid position, a live stream or a ringtone on a non-cellular device,
		// a toast is shown instead.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService gets the item, the playlist folder and the type code
						// (1, 2 or 4).
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as row 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * May be called from lookup callbacks, so the fields are cleared at once but the dialog swap
	 * is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields, adding the stream's status when metadata is available
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Only metadata other than the shared empty instance adds the song title and listener
		// statistics. For example, item "Radio" with song "Tune" gives a title of "Radio", two
		// line separators, then "Tune". Artist, album and year are always blanked for streams.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands a newly loaded playlist to the service, carrying over its current track and state
	private void applyPlaylist(Playlist newPlaylist) {
		// A null new playlist or a missing service does nothing.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a playlist other than the old local one, it is replaced
				// only if it is the same playlist as the new one; otherwise this returns without
				// touching the service.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or does not match the item it is playing, the
					// index is recovered by looking the playing item up in the new playlist, first
					// as an item and then by URI; no match leaves -1.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state, so the list shows it
				// as paused or playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, so the label is made visible again and not left hidden in
		// the middle of a blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looks the seek bar up again if onStop dropped it, then shows position 0 at 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Runs off the main thread once the cache service connects and brings cache entries in line
	 * with reality; onPostExecute redraws the list only when something changed and the task was
	 * not cancelled.
	 */
	final class CacheTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set before execute; the task reads this activity's playlist and services through it.
		 */
		Audio272250 activity;

		@Override
		protected Boolean doInBackground(Object[] args) {
			boolean cacheChanged = false;
			if (activity.playlist == null || activity.audioCacheService == null)
				return new Boolean(cacheChanged);
			// With caching enabled, a downloaded entry is kept only if its file exists. With
			// caching disabled cacheExists stays false, so every downloaded entry is marked not
			// downloaded.
			boolean clearPreserved = CacheSettings.isCacheEnabled();
			boolean allowResume = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean hasAudioPlaylist = activity.playlist.isSameAs(
					activity.audioService.getPlaylist());
				// When the service plays another playlist, an empty item is used so no row matches
				// as the playing one.
				AudioItem playingItem = (hasAudioPlaylist)
					? activity.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					boolean isPlayingItem = item.matches(playingItem);
					if (activity.audioCacheService.contains(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						boolean isDownloaded = cacheItem.downloaded;
						if (isDownloaded) {
							boolean cacheExists = false;
							if (clearPreserved) cacheExists = activity.hasCachedFile(uri);
							if (!cacheExists) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
						CacheItem.CacheState status = cacheItem.state;
						// Queued downloads are resumed only when auto-download is on, and only for
						// cacheable items that are not live streams.
						if (allowResume && status == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable()) {
								if (!item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
						}
						else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING status left on an entry that is not the
							// service's current item is reset to STOPPED.
							if (!hasAudioPlaylist || !isPlayingItem) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}
					// The playing item's entry is then set to STREAMING, PLAYING or PAUSED from
					// the service's state; a stopped service leaves it unchanged.
					if (hasAudioPlaylist && isPlayingItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								cacheChanged = true;
							}
							else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								cacheChanged = true;
							}
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			}
			else {
				// Without a service only the downloaded flags are checked; playback statuses are
				// left as they are.
				int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					if (activity.audioCacheService.contains(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						boolean isDownloaded = cacheItem.downloaded;
						if (isDownloaded) {
							boolean cacheExists = false;
							if (clearPreserved) cacheExists = activity.hasCachedFile(uri);
							if (!cacheExists) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled() && cacheChanged.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;

			action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's playlist with the stored modes, send it
			// to the service through applyPlaylist and refresh the list and icons. Only LOADED
			// saves it again and refreshes the seek bar; only EXPANDED hides the refresh progress.
			if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced below, so it compares the service's
				// playlist with the previous local one.
				boolean sendToService = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio272250_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					Audio272250.this.playlist = plist;
					Audio272250.this.playlist.repeatMode = repeatMode;
					Audio272250.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio272250.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save for the next startup:
					savePlaylist();

					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the tracks are expanded again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sendToService = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio272250_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					Audio272250.this.playlist = plist;
					Audio272250.this.playlist.repeatMode = repeatMode;
					Audio272250.this.playlist.shuffleMode = shuffleMode;

					applyPlaylist(Audio272250.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (!isServicePlayingPlaylist())
				return;

			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
					// Preparing shows the new title and the pause button and resets progress to
					// 0:00; Playing restarts the seek bar loop; Paused starts blinking; Stopped
					// resets progress and blanks the title unless it already shows the no_track
					// text.
					case Preparing: {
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
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}
				// The list is redrawn after every state change so the row marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, other text is blanked
				// unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message is
				// ignored.
				String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
