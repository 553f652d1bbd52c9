/*
 * Runs the screen for one fixed playlist. It builds the list from resources, or loads and expands
 * it through Audio272168_PlaylistManager, plays it through a bound AudioService, and tracks
 * downloads through a bound AudioCacheService. Broadcasts from the player and from the playlist
 * manager keep the buttons, seek bar, title and list rows up to date. onStart binds both services
 * and registers three receivers, and onStop undoes each of these, so the two must stay paired.
 * Shuffle and repeat modes live in shared preferences and are copied into both the local list and
 * the service's list. Setting a track as a sound passes a write-settings check and then a storage
 * permission check, with the pending request held in pendingPermissionType and pendingTrackIndex
 * between callbacks.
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
 * <p>Plays the tracks of this activity's playlist through {@link AudioService}, shows the
 * playback controls and lets the user set a track as ringtone, notification sound or alarm
 * sound, share it, or view its track info.</p>
 */
public class Audio272168 extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	// Group IDs of the context menu items
	private static final int RINGTONE_MENU_ID = 1;
	private static final int NOTIFICATION_MENU_ID = 2;
	private static final int ALARM_MENU_ID = 3;
	private static final int SHARE_MENU_ID = 4;

	/**
	 * Group ID of the track info context entry. The dialog IDs below belong to showDialog, not to
	 * the menu, so INFO_DIALOG_ID having the same value as NOTIFICATION_MENU_ID causes no clash.
	 */
	private static final int TRACK_INFO_MENU_ID = 6;
	private static final int INFO_DIALOG_ID = 2;
	/**
	 * Showing this dialog is what starts a track info fetch, because onPrepareDialog launches the
	 * task for pendingTrackInfoItem.
	 */
	private static final int WAIT_DIALOG_ID = 3;

	// For analytics
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isFirstLaunch = true;

	// Request codes for the storage permission
	private final static int ASK_FOR_ALARM_SOUND_PERMISSION = 3;
	private final static int ASK_FOR_NOTIFICATION_SOUND_PERMISSION = 2;
	private final static int ASK_FOR_RINGTONE_PERMISSION = 1;
	/**
	 * Holds one of the ASK_FOR_* codes and a playlist row between asking for access and getting
	 * the answer. The value -1 in both fields means nothing is pending. The refusal and cancel
	 * paths set both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Shared by every instance of this activity and read only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * A value of -1 means not yet resolved. onCreate fills it once from AppUtils.getDefaultColor,
	 * and it is later passed to AppUtils.getAppName to build the fallback share text.
	 */
	int defaultColor = -1;

	/**
	 * Set from the palette colour in onToolbarSwatchReady and used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	// Objects that we keep during instance state changes
	private String statusText;
	/**
	 * Assigned in onServiceConnected and set to null in onDestroy. Unbinding in onStop does not
	 * clear it.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only while its receiver is registered: onStart creates and
	 * registers it when the field is null, and onStop unregisters it and sets the field back to
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// UI elements to view
	private Playlist playlist;
	private CacheSession cacheHandle;
	private SeekBar seekBar;
	private TextView theTime;
	private TextView totalTime;
	private TextView mediaStatus;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * onCreate assigns this from the layout before onStart binds the services. Many callbacks call
	 * getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated each time the info dialog is created. onPrepareDialog fills it from the trackInfo*
	 * strings, and onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description. It is restored after layout and reset to 0 whenever new
	 * info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so that a recreated activity
	 * can fetch it again. When it is restored, onCreate loads the playlist with a maximum age of
	 * 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task. The wait dialog's cancel handler and onDestroy cancel it and set this
	 * field to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's URI with this value, and a match gets empty metadata
	 * instead of a fetch. The field is carried across recreation in the instance state. Being
	 * volatile, a write is seen by every thread.
	 */
	volatile String lastBadHtml;

	// UI elements to save and restore
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists. It decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be on screen. It is saved and restored, and the OK and
	 * cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the playlist comes from the playlist manager service. onStop then saves it, and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate clears this. When set, onServiceConnected or refreshList starts track 0 and clears
	 * it again.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh item of the current options menu, or null when the menu has not been built or
	 * has no refresh item.
	 */
	private MenuItem refreshMenuItem;

	// Which context menu and action items are shown
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These menu flags keep their initial true values in this class, so the sound and share
	 * entries are always offered. The ringtone entry also depends on hasPhoneRadio.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that showToast reuses, so each new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;

	// We color these theme elements dynamically
	private int activeColor = 0xdfffffff;
	/**
	 * Starting values that applyTheme replaces. activeColor tints the controls and an enabled
	 * shuffle or repeat indicator. inactiveColor tints a disabled one.
	 */
	private int inactiveColor = 0xdfffffff;

	// Indicates whether we need to unbind the service if the activity stops
	private boolean serviceBound = false;
	/**
	 * serviceBound turns true only when the connection reports. bindRequested stops onStart from
	 * calling bindService again while the first bind is still connecting.
	 */
	private boolean bindRequested = false;
	/**
	 * Set when the cache connection reports. onStop unbinds only when it is true.
	 */
	private boolean cacheBound;

	private AudioCacheService cacheService;
	/**
	 * Started on each cache connection and cancelled in onStop.
	 */
	private Audio272168.CacheStateTask cacheStateTask;

	/**
	 * Visibility the next blink tick applies to the current time field.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread. Dialogs are
	 * shown from there after background results.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * <p>Sets up the service connection we use to communicate with the {@link
	 * AudioService} that plays the track.</p>
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service instance out of the binder's serviceReference. The cast assumes
			// the binder came from AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Service state can be read now, so the seek bar is refreshed. A paused player starts
			// the blinking time again.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Look for changes in the service's playlist and accept them
			if (playlist != null && audioService != null) {
				// If the service holds a non-empty list that isSameAs ours, the activity adopts
				// the service's instance so both share position and state. If the service holds no
				// list or an empty one, ours is handed to it. A different non-empty list is left
				// as it is.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						// Every hand-over in this class resets startIndex to 0, and most also turn
						// autoplay off. The track to play travels as an extra in the play intent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending autoplay can only run here once both the playlist and the service
				// exist.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService still refers to the last service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Names the cache data file, then starts CacheStateTask to bring this playlist's cache
			// entries in line. owner must be set before execute, because doInBackground reads
			// every field through it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCacheFile("Audio272168_cache.dat");

			cacheStateTask = new CacheStateTask();
			cacheStateTask.owner = Audio272168.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Blinks the current time while the player is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility. Starting with blinkVisible false, the first tick hides
			// the time and the next shows it. stopBlinking forces it visible again.
			if (theTime != null) {
				if (blinkVisible) {
					theTime.setVisibility(View.VISIBLE);
				} else {
					theTime.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * <p>Updates the seek bar and current time field while playing.</p>
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Does nothing until the service is bound and the seek bar has been looked up. onStop
			// sets seekBar to null, which ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means none is known, and the time field then shows 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Audio272168.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio272168.this.setCurrentTime("0:00");
					}

					// Re-posts itself every second only while the player is playing, so a pause or
					// stop ends the loop without cancelling it. updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code that requestWriteSettingsPermission uses to open the system
		// write-settings screen. If access was granted, the pending request goes on to the storage
		// permission step. Otherwise it is dropped.
		switch (requestCode) {
			case 50:
				// Returning from the "modify system settings" screen
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a short description of the item: the title, then whichever of artist, album and year
	 * are present in parentheses, then the URI for remote items. For example, title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". An item without a title is described by
	 * its URI. The result always passes through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String status = "";

		if (item != null) {
			String uri = null;
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				status = title;    // Change only if we have artist, album, or year
				if (hasArtist || hasAlbum || hasYear) {
					status += " (";
					if (hasArtist) {
						status += artist;
						if (hasAlbum) {
							status += ", " + album;
						}
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasAlbum) {
						status += album;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				// Only a titled item gets the URI appended here. An untitled item already shows
				// its URI through the else branch.
				if (item.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			} else {
				// With neither a title nor a URI, an empty status goes into the format string.
				uri = item.uri;
				if (uri != null && uri.length() > 0) {
					status = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, status);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * <p>If the storage permission has already been granted, sets the track as the
	 * requested sound. Otherwise asks for the permission, first explaining why if needed.</p>
	 *
	 * @param permissionType
	 * Specifies which type of sound is being requested; also the permission request code.
	 *
	 * @param index
	 * The index of the AudioItem to save as a ringtone, notification, or alarm sound.
	 */
	private void saveWithPermission(int permissionType, final int index) {
		// Stored before anything else, so that the rationale dialog and onRequestPermissionsResult
		// know which sound and row were requested.
		pendingPermissionType = permissionType;
		pendingTrackIndex = index;

		// Writing the sound file needs external storage access. It is granted at runtime, so it is
		// checked on every request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, an OK/Cancel dialog explains the request
			// first. OK asks for access using the pending type as the request code. Any other
			// button, or cancelling the dialog, drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String infoMessage = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface id, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingPermissionType when the button is tapped, not the
								// value captured when the dialog was built.
								ActivityCompat.requestPermissions(Audio272168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface id) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						};

				showConfirmDialog(infoMessage, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			// Permission granted: do the work and clear the pending info
			switch (permissionType) {
				// The three codes map one to one onto RingtoneManager types. An unknown code does
				// nothing and only clears the pending fields.
				case ASK_FOR_RINGTONE_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case ASK_FOR_NOTIFICATION_SOUND_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ASK_FOR_ALARM_SOUND_PERMISSION:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Every control reaches this through setOnClickListener in onCreate. The view ID
			// decides the action, and a null view is ignored.
			int viewId = v.getId();

			// Play hands the whole list to the service and sends the play action with the list's
			// current index, or 0 when there is no list. The player type extra is always 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service only while it holds this playlist. Otherwise
				// they just move this list's selection and redraw the rows, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Not playing this playlist: just move its selection
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No current playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Not playing this playlist: just move its selection
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No current playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles the shuffle mode: SEQUENTIAL turns shuffle on, and any other mode
				// switches to SEQUENTIAL. Each change is saved and shown in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step stores the
				// new mode and shows a toast naming it.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu is built with the row position as the item ID and the action as the
		// group ID. An item ID of -1 goes straight to the superclass.
		int itemId = item.getItemId();
		boolean handled;

		if (itemId != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_MENU_ID:
					// Sound entries need write-settings access before the storage check. Without
					// that access the user is sent to the system screen first, and
					// onActivityResult picks the request up again.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ASK_FOR_RINGTONE_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(ASK_FOR_RINGTONE_PERMISSION, itemId);
						}
					}
					break;
				case NOTIFICATION_MENU_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ASK_FOR_NOTIFICATION_SOUND_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(ASK_FOR_NOTIFICATION_SOUND_PERMISSION, itemId);
						}
					}
					break;
				case ALARM_MENU_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ASK_FOR_ALARM_SOUND_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(ASK_FOR_ALARM_SOUND_PERMISSION, itemId);
						}
					}
					break;
				case SHARE_MENU_ID:
					// Shares a plain-text description of the selected row through ACTION_SEND. A
					// missing list or row shows an error toast instead.
					if (shareMenuEnabled) {
						Intent share;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null) {
								String status = describeItem(selected);
								// When the description is empty, the fallback text names the app.
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								share = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							share = null;
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				// showDialog runs onPrepareDialog, which reads pendingTrackInfoItem to start the
				// fetch, so the item must be set first.
				case TRACK_INFO_MENU_ID:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							selected.type.isLiveStream();
							pendingTrackInfoItem = selected;
							showDialog(WAIT_DIALOG_ID);
						}
					}
					break;
				// Group 11 downloads only cacheable items that are not live streams. With a bound
				// cache service it calls the service directly. Otherwise it sends a DOWNLOAD
				// intent to AudioCacheService with AUTOPLAY set to true.
				case 11:
					// Download to the cache and play
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true);
							} else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download to the cache only
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
							// Group 12 works like group 11 with autoplay off. The break inside the
							// if leaves the switch right after the direct call, so no intent is
							// sent as well.
							if (cacheService != null) {
								cacheService.download(selected.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
							intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				// Group 13 cancels a download, and only while the cache service is bound.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							cacheService.cancelDownload(selected.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the selected row through playTrack.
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
				// Group 16 pauses only when the row is the current track of this list and the
				// service is playing that list. Group 17 below stops under the same condition.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind the track
					if (audioService != null && playlist != null) {
						boolean changed;
						// Group 18 works in two ways. If the row is the service's current track,
						// playback seeks to 0 and the cached progress is zeroed too. For any other
						// row only the cached progress is zeroed, which needs the cache service.
						// The rows are redrawn only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						// Group 19 deletes the cached file: directly through a bound cache
						// service, or else through a DELETE intent.
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(selected.uri);
								break;
							}
							Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
					break;
				// Unknown groups return the superclass result right away, skipping the handled =
				// true below.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base class has already run setContentView by this point, so the views below exist.
		setToolbarTitle(R.string.Audio272168_activity_title);

		// Set up the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music controls layout. If inflating yields no view, the stub
		// is hidden.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the ID from its own layout, because no override
			// is applied.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once and cached, and this activity handles all their clicks in
		// onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only on the first creation of this instance, because -1 marks it as unset.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}

		boolean needTrackInfo = false;
		// Restores track info and UI flags. A pending fetch or an open info dialog makes the
		// playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text into the view at once, without waiting for the service.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay is never requested on a fresh creation, so tracks start only from user actions.
		pendingAutoPlay = false;

		// If the manager is not already loading, the track type and file arrays decide the source.
		// An expandable list is loaded from the saved file through the manager, which answers by
		// broadcast. A fixed list is built here synchronously.
		if (!Audio272168_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio272168_track_types,
					R.array.Audio272168_track_files);

			if (playlistExpandable) {
				// The playlist has to be loaded (and expanded) by the playlist manager
				needRefreshAction = true;

				// 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved list older than one day is not
				// used. A maximum age of 0 forces a reload.
				long maxAgeMillisecs = (1000L * 60 * 60 * 24);   // One day
				if (showingTrackInfo || needTrackInfo) {
					maxAgeMillisecs = 0;
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Otherwise, build the playlist from the static resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The key and class name identify this playlist. Shuffle and repeat come from the
				// preferences, so a rebuilt list keeps the user's choice.
				builder.key = "Audio272168/playlist_755302_544913_272168";
				builder = builder.fromResources(this,
						R.array.Audio272168_track_files,
						R.array.Audio272168_track_titles,
						R.array.Audio272168_track_descriptions,
						R.array.Audio272168_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		} else {
			// While a load is already running, only a fresh launch works out expandability again.
			// A restored instance keeps its saved flags, and the list arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio272168_track_types,
						R.array.Audio272168_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is expanding, show the refresh progress
			if (Audio272168_PlaylistManager.isExpanding(this)) {
				// showRefreshAction remembers the request if the menu has not been built yet.
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);

		// Records the current display rotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyTheme take its colour from the toolbar theme until a palette colour
		// arrives.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retval;

		switch (id) {
			// The info dialog is created once and reused by showDialog, and onPrepareDialog
			// refills its content each time. OK and cancel both clear showingTrackInfo so that the
			// dialog is not shown again after recreation.
			case INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);

				retval = new AlertDialog.Builder(this)
						.setIcon(0)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface id, int which) {
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface id) {
										showingTrackInfo = false;
									}
								}
						).create();
				break;
			case WAIT_DIALOG_ID:
				// An indeterminate spinner shown while track info is fetched.
				ProgressDialog progressDialog = new ProgressDialog(this);
				retval = progressDialog;

				progressDialog.setMessage(
						getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				// Cancelling stops the task and removes the dialog, so the next request creates a
				// fresh one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop getting the track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(WAIT_DIALOG_ID);
						}
					}
				});
				break;
			default:
				retval = super.onCreateDialog(id);
				break;
		}

		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Make the share button look right
		if (shareActionEnabled) {
			// With sharing enabled, the share item is pinned to the action bar with its icon.
			// Otherwise it is removed from the menu.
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

		// The refresh item exists only for expandable lists. A refresh requested before the menu
		// existed is shown now.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any running fetch and drops the item and service references when the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The repeat items count as handled only when a playlist exists. Without one they
			// still update the service and preferences, but then also reach the superclass.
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
			// The shuffle items leave handled false, so they are also passed to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the URI of a remote current item. Without a service track it describes the
			// list's current item. As a last resort it names the app.
			case R.id.share:
				String status = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					status = describeItem(item2);
				}

				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(share);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves the list position and player state, then asks the manager to rebuild the list.
			// The result comes back as PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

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

		// Saves the list position and the player state on every pause, so refreshList can scroll
		// back to the position.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == INFO_DIALOG_ID) {
			// The title is always shown, with a placeholder when it is empty. Artist, album, year,
			// the trackInfoShoutcast text and the description each show their heading, divider and
			// text only when non-empty. Otherwise all three are GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;

				// Title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist (optional)
				View lineView = null;
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album (optional)
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year (optional)
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast (optional)
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description (optional)
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// Posting delays the scroll until after layout, when the content height is
						// known.
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == WAIT_DIALOG_ID) {
			// Chooses how to fetch info for the pending item. A live stream uses HtmlFetchTask
			// unless its URI matches lastBadHtml, in which case empty metadata is shown at once.
			// An asset is read through an AssetFileDescriptor. Anything else is read from its URI
			// by StreamTrackInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						HtmlFetchTask.LoadCallback callback = new Audio272168$16(this, item);
						HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					TrackInfoCallback callback = new Audio272168$17(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							String name = item.uri;
							// An asset path is folder/name when the playlist has a non-empty
							// folder, else just the name. For example, folder "music" and URI
							// "a.mp3" give "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							// Assets of the playlist are stored in its folder
							String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset can't be opened, the fetch state is cleared and the
							// handler deals with the failure afterwards.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio272168$18(this, item));
							}
						}
					} else {
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, a posted runnable handles the wait dialog outside this
				// prepare call.
				handler.post(new Audio272168$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parent = menu.findItem(R.id.shuffle_mode);

		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the stored shuffle mode, so the menu
				// reflects the preferences each time it opens.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
				int checkedId = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		parent = menu.findItem(R.id.repeat_mode);

		if (parent != null) {
			SubMenu submenu = parent.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts from OFF, so a mode that matches no case still leaves one entry checked.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = submenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Each request code is the permission type that was passed to requestPermissions. An empty
		// result array means the request was cancelled.
		switch (requestCode) {
			case ASK_FOR_RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the row stored when the request was made, because the callback carries
					// only the request code.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ASK_FOR_NOTIFICATION_SOUND_PERMISSION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ASK_FOR_ALARM_SOUND_PERMISSION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, granted or not, including request codes left to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable list: if the manager's status is EXPANDED, the list is
		// expanded again. If it is SAVED, the list is reloaded when the file is at most a day old.
		// Any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio272168_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = (1000L * 60 * 60 * 24);   // One day
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * <p>Saves the track info dialog's state, so that the dialog can be shown again
	 * after the activity is recreated.</p>
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched
		if (pendingTrackInfoItem != null) {
			// Stored only when a fetch is pending. A missing entry reads back as null in onCreate,
			// which means no pending fetch.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// Both flags are cleared in onStop after unbinding, which allows a fresh bind on the
			// next start.
			bindRequested = true;
			Intent intent = new Intent(
					"com.sytabex.musikpopsunda.audio.action.START", null,
					this, AudioService.class);
			// The player type extra is always 0 in this class.
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// BIND_AUTO_CREATE creates the cache service if it is not running yet.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio player state broadcast receiver.
		if (audioServiceReceiver == null) {
			// Player broadcasts. AudioServiceReceiver acts on them only while the service holds
			// this playlist.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws whatever state is known so far. onServiceConnected refreshes it again once the
		// service is bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager is already saving it.
		if (playlistExpandable && !Audio272168_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The task is cancelled before unbinding because its background thread reads cacheService
		// and audioService.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are cleared so that the next updateSeekBar and setTrackTitle look them up
		// again. A null mediaStatus also makes updateSeekBar take the title from the service.
		mediaStatus = null;
		seekBar = null;

		hideRefreshAction();
		// The timer is stopped and the time left visible, so the screen doesn't come back with the
		// time hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (theTime != null) {
			theTime.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int contentColor) {
		// -1 means no palette colour. The controls background changes only for a real colour, but
		// the theme is always applied again with the content colour.
		if (paletteColor != -1) {
			toolbarColor = paletteColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272168_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared themeHelper with the "material" argument.
		return themeHelper.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		// The class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Applies player broadcasts from AudioService to the controls. Every broadcast is ignored
	 * unless the service currently holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					// valueOf below throws for a null or unknown state name, so the sender must
					// use one of the PlaybackState names.
					String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// While a track is preparing, the title is taken from the service, pause
						// is offered, blinking stops and the progress resets to 0:00.
						case Preparing:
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
						// A stop clears the progress, offers play again, and blanks the title
						// unless it already shows the no_track placeholder.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// A pause offers play and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
					}

					// The rows are redrawn after every state change so that they show the new
					// player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track placeholder. Non-empty text is blanked while
					// the player is stopped and the title shows something other than the
					// placeholder.
					String status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

					if (status != null && status.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					} else {
						status = getString(R.string.no_track);
					}
					setTrackTitle(status);
				} else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
						&& "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this point. TRACK_CHANGED is excluded by the condition
					// above, and a missing error message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
	 * Takes playlists from the playlist manager into this activity and passes them on to the
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isUpdate is computed before playlist is replaced, so the service is updated only
				// if it holds no list or the list this activity had.
				boolean isUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes come from the preferences, so the loaded list keeps the user's shuffle
				// and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio272168_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's position and state into the new list before it is
					// shown.
					mergeServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved again through the manager right away.
					savePlaylist();

					if (isUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, so expand it again
				expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as for a loaded list, except that the list is not saved here. The
				// manager was asked to save after expanding.
				boolean isUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio272168_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hides the refresh indicator even when no playlist came back.
				hideRefreshAction();
			} else if (!"com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED is ignored. Among ERROR broadcasts, only the ERROR_EXPANDING
				// status hides the indicator.
				String statusName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
			} else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int rowPosition) {
		// Built for one row. Each entry's item ID is the row position, which onContextItemSelected
		// uses to find the track again. Track info is offered only when the row has an item, and
		// the ringtone entry only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(rowPosition)) {
			AudioItem item = playlist.getItem(rowPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(TRACK_INFO_MENU_ID, rowPosition, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(RINGTONE_MENU_ID, rowPosition, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_MENU_ID, rowPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_MENU_ID, rowPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_ID, rowPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * <p>Brings the cache states of the playlist's tracks in line with the
	 * cache settings and the player's state.</p>
	 */
	final class CacheStateTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields through
		 * it on a background thread.
		 */
		Audio272168 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Reports whether any cache entry changed, so that onPostExecute redraws the rows only
			// when needed.
			boolean changedState;

			if (owner.playlist != null && owner.cacheService != null) {
				// Caching must be enabled for a downloaded file to count as kept, and
				// auto-download must be on for queued entries to start.
				boolean okToFlushCache = CacheSettings.isCacheEnabled();
				boolean okToCacheTracks = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// Determine whether we are playing this playlist
					boolean playingThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another list is playing, nowPlaying is AudioItem.empty(), and
					// thisIsPlayingItem is only acted on together with playingThisList.
					AudioItem nowPlaying = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					changedState = false;

					// The loop stops early once the task is cancelled, as it is in onStop.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean thisIsPlayingItem = item.matches(nowPlaying);

							if (owner.cacheService.contains(uri)) {
								CacheItem ci = owner.cacheService.getItem(uri);

								// Drop downloads whose file can't be kept
								if (ci.downloaded && !(okToFlushCache && owner.isCachedFilePresent(uri))) {
									// A downloaded entry is marked not downloaded unless caching
									// is enabled and its file exists on disk.
									owner.cacheService.setDownloaded(uri, false);
									changedState = true;
								}

								CacheItem.CacheState status = ci.state;

								// Queued entries start downloading when auto-download is on.
								// Entries marked PLAYING or STREAMING that are not the current
								// track of this list are reset to STOPPED.
								if (okToCacheTracks && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !thisIsPlayingItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedState = true;
								}
							}

							// Reflect the player state if we're playing this item
							if (playingThisList && thisIsPlayingItem) {
								// The current track's entry then takes the player's state:
								// STREAMING or PLAYING while playing, PAUSED while paused. A
								// stopped player leaves the entry as it is.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changedState = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changedState = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are checked.
					int count = owner.playlist.size();
					changedState = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
									&& !(okToFlushCache && owner.isCachedFilePresent(uri))) {
								owner.cacheService.setDownloaded(uri, false);
								changedState = true;
							}
						}
					}
				}
			} else {
				changedState = false;
			}

			// The result is boxed because the task's result type is Object.
			return new Boolean(changedState);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object states) {
			Boolean hadChanges = (Boolean) states;

			// Skipped when the task was cancelled or the list is gone.
			if (!isCancelled() && hadChanges && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * -1 asks for the primary colour of the toolbar theme, and any other value is used as it is.
	 * If the theme attribute does not resolve, activeColor keeps its previous value.
	 */
	private void applyTheme(int backgroundColor) {
		if (backgroundColor == -1) {
			// Derive the active color from the toolbar theme
			int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attributeId != 0) {
				Context backgroundStyle = ThemeUtils.getThemedContext(this, attributeId);
				activeColor = ThemeUtils.getPrimaryColor(
						backgroundStyle);
			}
		} else {
			activeColor = backgroundColor;
		}

		// The shuffle and repeat indicators use a muted shade when off
		inactiveColor = activeColor;
		// inactiveColor is derived from activeColor through the toolbar theme. It stays equal to
		// activeColor when the theme does not resolve.
		int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attributeId != 0) {
			Context backgroundStyle = ThemeUtils.getThemedContext(this, attributeId);
			inactiveColor = ThemeUtils.getSecondaryColor(backgroundStyle, activeColor);
		}

		ImageView image = null;
		// Play, pause, previous, next and the text fields take activeColor. The shuffle and repeat
		// indicators start with inactiveColor until their update methods tint them.
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * <p>Sets up the parts of the UI specific to a playing track, such
	 * as the seek bar and the total time field.</p>
	 */
	private void updateSeekBar() {
		// The seek bar is disabled when the service is not playing this list
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Looked up again on every call, because onStop clears seekBar.
		if (seekBar != null) {
			// The bar is enabled only while the service holds this list. Its maximum is the track
			// duration, so the progress and the seek positions use the same units.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// mediaStatus is null only after onStop or playTrack, so only then is the
					// title taken from the service here.
					if (mediaStatus == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int max = audioService.getDuration();
					if (max != -1) {
						setTotalTime(TimeFormatter.format(max));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second progressUpdater loop while the player is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. A user drag seeks the service only while it
				// still holds this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									Audio272168.this.setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
						});

				// Play and pause are set from the player's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Looks the bar up if onStop cleared it, then returns both the bar and the time to zero.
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

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time visible after stopping, so a pause that ends during a hidden tick doesn't
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && theTime != null) {
			blinkTimer.stop();
			theTime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The argument means "playing". Pause is shown only when it is true and the service holds this
	 * list; otherwise play is shown. For example, a service playing another list still shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playButtonShowing) {
		boolean playThisList = playButtonShowing && isPlayingCurrentPlaylist();

		// Toggle the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Toggle the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its playback state. Most handlers
	 * use it to decide whether controls act on the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False without a cache service or with an empty URI. Otherwise it checks the file path the
	 * cache service reports.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String value) {
		if (totalTime == null) {
			totalTime = (TextView) findViewById(R.id.time_total);
		}
		if (totalTime != null) {
			totalTime.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (theTime == null) {
			theTime = (TextView) findViewById(R.id.time_current);
		}
		if (theTime != null) {
			theTime.setText(value);
		}
	}

	private void setTrackTitle(String statusText) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can still save
		// it.
		this.statusText = statusText;
		if (mediaStatus == null) {
			mediaStatus = (TextView) findViewById(R.id.track_title);
		}
		if (mediaStatus != null) {
			mediaStatus.setText(statusText);
		}
	}

	/**
	 * <p>Called by the list when the user selects a row; plays the selected track.</p>
	 *
	 * @param position The index of the selected track.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * <p>Hands this activity's playlist to the service and starts playing the given track.</p>
	 */
	private void playTrack(int index) {
		// Selects the row locally first. The service gets the list and a play intent only if the
		// adapter has an item at that index and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing mediaStatus makes the next updateSeekBar take the new title from the
			// service.
			mediaStatus = null;
			// If the connection has not reported yet, it binds with the same play intent, and
			// onServiceConnected refreshes the bar. Otherwise the bar is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * <p>Takes the service's track position and player state into the new playlist
	 * when the service is playing the same list, then gives the playlist to the service.</p>
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. If the service holds no list, the new list
		// is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null) {
				Playlist.prepare();

				// When the service's list differs from the current one, the new list gets the
				// service's current index, but only if the service's list isSameAs the new one.
				if (!playlistInService.isEqualTo(playlist)) {
					if (!playlistInService.isSameAs(newPlaylist)) {
						// A different list in the service is neither changed nor replaced.
						return;
					}

					// If the stored index is -1 or no longer points at the playing item, the item
					// is found again in the new list, first by item and then by URI. For example,
					// a playing item X with a stored index of 2 that holds a different item is
					// looked up with indexOf(X).
					int positionInService = playlistInService.getCurrentIndex();
					if (positionInService == -1
							|| !AudioItem.areSame(playlistInService.getItem(positionInService), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							positionInService = newPlaylist.indexOf(currentTrack);
							if (positionInService == -1) {
								positionInService = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							positionInService = -1;
						}
					}

					// An index that can't be found leaves the new list's selection unchanged.
					if (newPlaylist.isValidIndex(positionInService)) {
						newPlaylist.setCurrentIndex(positionInService);
					}
				}

				// The new list takes the player's state, so the rows show it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service gets the new list whenever the code gets this far.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Clears the fetch state at once. On the main thread it then replaces the wait dialog with the
	 * info dialog, which makes it safe to call from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAIT_DIALOG_ID);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackMetadata result) {
		// Real metadata is anything other than null or the shared empty instance.
		if (result != null && result != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// The stream's song title is added after a blank line. For example, "Radio" and
				// "Tune" give "Radio", an empty line, then "Tune".
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so those sections of the dialog stay
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SHUFFLE keeps the current drawable and switches it to activeColor. Any other mode resets the
	 * shuffle icon with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and the service's list. Turning shuffle on shuffles the
	 * local list, and the service's list too unless it already has the local list's order. The
	 * mode name is then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle the service's list if it isn't already in our order
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
					// Skipped when the orders already match, so the service's list keeps the order
					// just produced for the local list.
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences =
				getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preferences before returning, so a following getShuffleMode
				// reads the new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
	 * activeColor, and OFF and any other mode with inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					imageView.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));

					imageView.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service, the local list and the preferences all get the mode, so later reads agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences =
				getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences =
				getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// The preferences win: the stored name is used, or OFF if none is stored. valueOf
			// throws if the stored name is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Reached only if no preferences object is returned. The mode then falls back to the local
		// list, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences =
				getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Same fallback order as getRepeatMode: the preferences, then the local list, the service
		// and finally SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * <p>Remembers the list position and the playlist's player state.</p>
	 */
	private void savePlaybackState() {
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0. refreshList scrolls back to
			// listIndex.
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			// The activity's own preferences file, separate from the one that holds the shuffle
			// and repeat modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once, empty, and reused for every message.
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
	 * <p>Asks the playlist manager to load the saved playlist file.</p>
	 *
	 * @param maxAgeInMillis The maximum age of the playlist file in
	 * milliseconds. Specify 0 to force reloading the playlist.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// The receiver registered in onStart handles the LOADED and NOT_LOADED answers.
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.LOAD", null,
				this, Audio272168_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272168_playlist.json");
		// The manager receives the age limit in milliseconds, and 0 forces a reload.
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist by the manager. The refresh indicator stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio272168_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio272168/playlist_755302_544913_272168";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// The manager's current list is set to one built with only the key, source, modes and
		// class name. The track resources travel in the extras below.
		Audio272168_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource array IDs let the manager build the tracks itself.
		// SAVE_AFTER_EXPANDING makes it write them to the same file that loadPlaylist reads.
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272168_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272168_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272168_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272168_track_types);

		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272168_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to write the current list to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.SAVE", null,
				this, Audio272168_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272168_playlist.json");

		// The list travels through the manager's static current playlist, not through the intent,
		// so it must be set before startService.
		Audio272168_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on first use, and later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio272168));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position
			SharedPreferences instanceState = getPreferences(MODE_PRIVATE);
			// Scrolls to the row saved by savePlaybackState, or to 0 if none was saved.
			if (instanceState != null) {
				int anchorIndex = instanceState.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(anchorIndex);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean switchingPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always plays track 0, while a
				// paused one does so only when switching lists.
				if (audioService.isStopped() || audioService.isPaused() && switchingPlaylist) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Before API 23, write-settings access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles. Cancel or dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		String infoMessage = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface id, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
						startActivityForResult(settingsIntent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface id) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(infoMessage, listener, cancelListener);
	}

	/**
	 * Assumes a phone when no telephony service is returned. Otherwise PHONE_TYPE_NONE means there
	 * is no radio.
	 */
	private boolean hasPhoneRadio() {
		boolean hasPhone = true;

		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhone;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String infoMessage,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(infoMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and, for ringtones, that a phone radio exists. Each failure shows a
	 * toast. The work itself goes to SetRingtoneService with the item, the list's folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream can't be saved as a sound
					if (item.type.isLiveStream()) {
						String typeName = getTypeLabel(type);
						CharSequence text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text,
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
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
					// Get item from playlist failed
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No current playlist
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything other than the three RingtoneManager types, and setRingtone passes only
	 * those three.
	 */
	private String getTypeLabel(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * False for a null URI or for the one recorded as lastBadHtml.
	 */
	private boolean isNewHtml(String anUri) {
		return anUri != null && !anUri.equals(lastBadHtml);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
	 * request for onCreateOptionsMenu.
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
	 * Also drops a remembered request, so a later menu build shows no progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
