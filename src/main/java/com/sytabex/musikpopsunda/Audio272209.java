/*
 * Shows one fixed audio playlist in a RecyclerView under a transport bar (play, pause, previous,
 * next, shuffle, repeat and a seek bar), and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. Commands leave as intents sent with startService,
 * using action strings the service supplies; state comes back through broadcast receivers that
 * onStart registers and onStop removes. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio272209_PlaylistManager, which reports by broadcast and passes the list through its static
 * current-playlist slot. Shuffle and repeat modes live in a shared preferences file and are copied
 * onto both the activity's playlist and the service's. Row context menus open track-info dialogs,
 * set a track as ringtone, notification or alarm sound behind permission steps, share it, or
 * manage its cached copy.
 */
package com.sytabex.musikpopsunda;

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
 * Acts as click listener for the transport buttons that onCreate finds, and as both item-click and
 * context-menu listener for the PlaylistAdapter, which is why setupAdapter passes this three
 * times.
 */
public class Audio272209 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getDefaultColor only while it
	 * still holds -1, and the share fallbacks pass it to AppUtils.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * The two pending fields carry a sound-setting request across permission dialogs and activity
	 * results: this one holds the context-menu group (1 ringtone, 2 notification, 3 alarm), the
	 * next one the playlist row index, and -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours only; applyThemeColors, which onCreate calls, replaces both, and the
	 * indicator methods tint with them.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;
	/**
	 * playerBindPending is set before bindService so a second onStart does not bind again before
	 * onServiceConnected sets playerBound; onStop clears both after unbinding.
	 */
	private boolean playerBound = false;
	private boolean playerBindPending = false;
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by the blinker on every tick; its value decides whether the next tick shows or hides
	 * the elapsed time.
	 */
	private boolean blinkOn = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can restore it after recreation.
	 */
	private String statusText;
	private final Handler handler = new Handler();
	/**
	 * True when the track list comes from Audio272209_PlaylistManager rather than straight from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, setupAdapter or onServiceConnected starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Means a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private static boolean startupPending = true;
	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int lastRotation = -1;
	private View trackInfoView;
	/**
	 * Contents of track-info dialog 2, filled by showTrackInfo and carried through instance state
	 * so the dialog can be refilled after the activity is recreated; trackInfoScrollY is the saved
	 * scroll offset of its text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup behind progress dialog 3; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream lookup starts only when the stream URL differs from this value (see
	 * hasNewTrackInfo); it is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog, and
	 * saved as a parcelable so onCreate learns that a lookup was under way.
	 */
	AudioItem pendingTrack;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Both connections are bound in onStart and unbound in onStop; their callbacks fill
	 * audioService and cacheService.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection();
	private ServiceConnection cacheConnection = new CacheServiceConnection();
	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// The time view may not exist yet, and the tick then does nothing.
			if (Audio272209.this.currentTimeView != null) {
				if (Audio272209.this.blinkOn) {
					Audio272209.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio272209.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio272209.this.blinkOn = !Audio272209.this.blinkOn;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms on the seek bar while the service reports isPlaying, so the
	 * updates stop by themselves once playback pauses or stops; updateSeekBar starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (Audio272209.this.audioService != null) {
				if (Audio272209.this.seekBar != null) {
					int position = Audio272209.this.audioService.getPosition();
					// The service reports -1 when it has no position, and the label then reads
					// 0:00.
					if (position != -1) {
						Audio272209.this.seekBar.setProgress(position);
						Audio272209.this.setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						Audio272209.this.seekBar.setProgress(position);
						Audio272209.this.setCurrentTimeText("0:00");
					}
					// This check alone keeps the chain alive; once onStop nulls seekBar, a pending
					// tick also ends it.
					if (Audio272209.this.audioService.isPlaying()) {
						Audio272209.this.seekBar.postDelayed(
								Audio272209.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Request code 50 comes from requestWriteSettingsThenSet, which opens the system
	 * write-settings screen; the result code is ignored and canWrite is checked again, so a
	 * granted access continues whatever the screen returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1
						&& this.pendingPermissionType != -1) {
					// Resumes the stored request; setTrackAsSound now checks the storage
					// permission next.
					this.setTrackAsSound(this.pendingPermissionRequest,
							this.pendingPermissionType);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each view id maps to one action; play, pause and stop are intents built from the service's
	 * own action strings and class, so they do nothing until audioService is bound.
	 */
	@Override
	public void onClick(View downloadView) {
		if (downloadView != null) {
			int id = downloadView.getId();
			// Play hands this playlist to the service and sends its current row as TRACK_INDEX, so
			// playback starts from the cursor that previous and next moved while the service was
			// busy elsewhere; row 0 is used when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(
							this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio272209.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next reach the service only when it plays this playlist; otherwise
				// they only move the local cursor and redraw the rows, and with no playlist at all
				// they show an error toast.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
				// switches back to SEQUENTIAL.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
				// mode.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
				}
				}
			}
		}
	}

	/**
	 * onCreateContextMenu adds each entry with the row index as item id and the action as group
	 * id, so the id picks the track and the group picks what to do; an id of -1 goes straight to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int listIndex = menuItem.getItemId();
		boolean handled = true;
		if (listIndex != -1) {
			switch (menuItem.getGroupId()) {
			case 1: {
				if (this.ringtoneMenuEnabled) {
					// On API 23 and later, setting a sound also needs write-settings access;
					// without it the user is asked first and onActivityResult resumes the request.
					if (this.canWriteSettings()) {
						this.setTrackAsSound(1, listIndex);
					} else {
						this.requestWriteSettingsThenSet(1, listIndex);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setTrackAsSound(2, listIndex);
					} else {
						this.requestWriteSettingsThenSet(2, listIndex);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setTrackAsSound(3, listIndex);
					} else {
						this.requestWriteSettingsThenSet(3, listIndex);
					}
				}
				break;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					// A share intent is sent only when the row's item was found; otherwise a toast
					// explains why.
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(listIndex);
						if (item != null) {
							String message = this
									.buildNowPlayingText(item);
							if (message.length() == 0) {
								message = this.getString(
										R.string.listening_to,
										AppUtils.getAppName(this,
												this.defaultColor));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT",
									message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									1).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, 1)
								.show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null) {
						item.type.isLiveStream();
						// The item is only stored here; onPrepareDialog for dialog 3 starts the
						// lookup that matches its kind.
						this.pendingTrack = item;
						this.showDialog(3);
					}
				}
				break;
			}

			// Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay; without a
			// bound cache service the same request goes out as a DOWNLOAD intent carrying the URI
			// and the AUTOPLAY flag.
			case 11: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null && item.isCacheable()
							&& !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.sytabex.musikpopsunda.extra.FROM_URI",
									item.uri);
							intent.putExtra(
									"com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						Audio272209.getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null && item.isCacheable()
							&& !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.sytabex.musikpopsunda.extra.FROM_URI",
									item.uri);
							intent.putExtra(
									"com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the choice does nothing.
			case 13: {
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both start playback at the chosen row.
			case 14: {
				this.playTrackAt(listIndex);
				Audio272209.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrackAt(listIndex);
				Audio272209.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (groups 16 and 17) act only when the chosen row is the current track
			// of the very playlist the service holds; autoplay is turned off first.
			case 16: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceList = this.audioService.getPlaylist();
					boolean playing = this.playlist.isSameAs(serviceList)
							&& this.playlist.isCurrentIndex(listIndex);
					if (playing) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(
								this.audioService.getPauseAction(),
								null, this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceList = this.audioService.getPlaylist();
					boolean playing = this.playlist.isSameAs(serviceList)
							&& this.playlist.isCurrentIndex(listIndex);
					if (playing) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(
								this.audioService.getStopAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}

			// Group 18 restarts a track from the beginning: the playing row is also seeked to 0,
			// while the stored cache progress of any row is reset; with neither a playing row nor
			// a cache service, break leaves the list untouched.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					Playlist serviceList = this.audioService.getPlaylist();
					boolean playing = this.playlist.isSameAs(serviceList)
							&& this.playlist.isCurrentIndex(listIndex);
					if (playing) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getUri(listIndex), 0);
						}
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(
								this.playlist.getUri(listIndex), 0);
					} else {
						break;
					}
					RecyclerView.Adapter adapter = this.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deleting works with or without the bound cache service, through a DELETE intent in
			// the latter case.
			case 19: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCacheFile(item.uri);
						} else {
							Intent intent = new Intent(
									"com.sytabex.musikpopsunda.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.sytabex.musikpopsunda.extra.FROM_URI",
									item.uri);
							this.startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups fall back to the superclass.
			default: {
				handled = super.onContextItemSelected(menuItem);
				break;
			}
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up because
	 * they live in the inflated layout, and the RecyclerView is set up before any playlist is
	 * attached.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setToolbarTitle(R.string.Audio272209_activity_title);
		ViewStub musicControlsStub = (ViewStub) this
				.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated root keeps the id given in its layout file.
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		// One variable is reused for the four remaining buttons; each gets this activity as click
		// listener when found.
		ImageButton btnStop = (ImageButton) this.findViewById(R.id.prev);
		if (btnStop != null) {
			btnStop.setOnClickListener(this);
		}
		btnStop = (ImageButton) this.findViewById(R.id.next);
		if (btnStop != null) {
			btnStop.setOnClickListener(this);
		}
		btnStop = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (btnStop != null) {
			btnStop.setOnClickListener(this);
		}
		btnStop = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (btnStop != null) {
			btnStop.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.defaultColor == -1) {
			this.defaultColor = AppUtils.getDefaultColor(this);
		}
		boolean getTrackInfo = false;
		// Restores the track-info dialog state, status text and menu flags written by
		// onSaveInstanceState; a saved pendingTrack means a lookup was interrupted.
		if (savedState != null) {
			this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.lastTrackInfoHtml = savedState.getString("LastBad7Html");
			this.pendingTrack = savedState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				getTrackInfo = true;
			}
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState
					.getBoolean("PlaylistIsExpandable");
		}
		this.pendingRefresh = false;
		// If the manager is already loading, no new request is sent; its broadcast reaches the
		// receiver registered in onStart.
		boolean playlistLoading = Audio272209_PlaylistManager.isLoading(this);
		if (!playlistLoading) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio272209_track_types,
					R.array.Audio272209_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is one day (24 × 60 × 60 × 1000) and becomes the MAX_AGE_MILLISECS
				// of the load request; 0 is sent instead while a track-info dialog is open or a
				// lookup was interrupted.
				long maxAge = !this.showingTrackInfo && !getTrackInfo ? 86400000L
						: 0L;
				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built right away from the four resource arrays with the
				// stored modes, and no manager is involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.key = "Audio272209/playlist_755302_544913_272209";
				builder = builder.fromResources(this,
						R.array.Audio272209_track_files,
						R.array.Audio272209_track_titles,
						R.array.Audio272209_track_descriptions,
						R.array.Audio272209_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.className = this.getClass().getName();
				this.playlist = builder.build();
				this.setupAdapter();
			}
		} else {
			// Saved values win after recreation; only a fresh start recomputes expandability here.
			if (savedState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio272209_track_types,
						R.array.Audio272209_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the refresh animation again if an expansion is still running.
			if (Audio272209_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Volume keys adjust media volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the accent from the toolbar theme;
		// onToolbarSwatchReady calls it again with the action colour.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 a progress spinner; showDialog creates each once and
	 * onPrepareDialog refills it, which is why trackInfoView is kept.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		// Closing the info dialog by OK or by cancel clears showingTrackInfo so it is not saved as
		// open.
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setIcon(0).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int button) {
							Audio272209.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							Audio272209.this.showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this
					.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the spinner stops the lookup, forgets the pending track and removes the
			// dialog, so the next showDialog(3) builds it fresh.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					if (Audio272209.this.trackInfoTask != null) {
						Audio272209.this.trackInfoTask.cancel(true);
						Audio272209.this.trackInfoTask = null;
						Audio272209.this.pendingTrack = null;
						Audio272209.this.removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(dialogId);
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar with its own
				// icon.
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; its reference is stored so the
		// refresh animation methods can expand or collapse it, and a request made before the menu
		// existed is carried out now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Binding and receivers are already undone in onStop; this only cancels a lookup and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
	}

	/**
	 * Items not handled here fall through to super; the repeat items count as unhandled when there
	 * is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int itemId = menuItem.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, 1).show();
		} else if (itemId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.share) {
			// The share text prefers the service's now-playing text and, for a remote item, its
			// URI; next the local current item; with neither, the app name fills listening_to.
			String message = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String track = this.audioService.getNowPlayingText();
				if (track != null
						&& track.length() > 0
						&& !track.equals(this
								.getString(R.string.no_track))) {
					message = this.getString(R.string.listening_to, track);
				}
				// For a remote item the URI is appended after a space, e.g. text T becomes T, a
				// space, then the URI.
				AudioItem item = this.audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + item.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				message = this.buildNowPlayingText(this.playlist
						.getCurrentItem());
			}
			if (message.length() == 0) {
				message = this.getString(R.string.listening_to,
						AppUtils.getAppName(this, this.defaultColor));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			this.startActivity(intent);
		} else if (itemId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (itemId == R.id.refresh) {
			this.savePlaybackPosition();
			this.expandPlaylist();
			Audio272209.getEventName();
			this.getActivityTitleForAnalytics();
		} else {
			handled = false;
		}
		if (handled || super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the scroll position and cursor on every pause so setupAdapter can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackPosition();
		this.retainingConfig = false;
	}

	/**
	 * Runs on every showDialog: for 2 it copies the stored fields into the inflated view, and for
	 * 3 it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and value only when its text is non-empty and hides all three otherwise.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}
				View header = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				header = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				header = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView
								.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
				header = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out and
						// the saved offset can apply to it.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0,
											Audio272209.this.trackInfoScrollY);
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
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Live streams are looked up by fetching HTML, but only when the URL differs from
			// lastTrackInfoHtml; otherwise empty metadata is shown at once. Other items are read
			// through an asset file descriptor or from their URI.
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					boolean startTask = this.hasNewTrackInfo(item.uri);
					if (startTask) {
						this.pendingTrack = item;
						TrackMetadataListener callback = new TrackMetadataListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = item;
					TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
								callback);
						this.trackInfoTask = assetTask;
						try {
							String assetFile = item.uri;
							// Assets sit under the playlist folder when one is set, e.g. folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							String audioFolder = this.playlist != null ? this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFile = audioFolder + "/" + assetFile;
							}
							AssetFileDescriptor assetFd = this.getAssets()
									.openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and empty
							// info is shown on the next handler turn, so the spinner does not stay
							// up.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {

									@Override
									public void run() {
										Audio272209.this
												.showTrackInfo(
														item,
														TrackMetadata
																.empty());
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(
								callback);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				// With nothing pending, the spinner is removed on the next handler turn rather
				// than inside this prepare call.
				this.handler.post(new Runnable() {

					@Override
					public void run() {
						Audio272209.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the sub-menu entries that match the stored modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffleSubMenu;
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null && (shuffleSubMenu = shuffleModeItem.getSubMenu()) != null) {
			int checkItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
			MenuItem shuffleOffOn = shuffleSubMenu.findItem(checkItemId);
			if (shuffleOffOn != null) {
				shuffleOffOn.setChecked(true);
			}
		}
		SubMenu repeatSubMenu;
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null && (repeatSubMenu = repeatModeItem.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			int checkItemId;
			switch (repeatMode) {
			case ONE_TRACK: {
				checkItemId = R.id.repeat_mode_single;
				break;
			}
			case ALL_TRACKS: {
				checkItemId = R.id.repeat_mode_all;
				break;
			}
			case OFF:
			default: {
				checkItemId = R.id.repeat_mode_off;
				break;
			}
			}
			MenuItem repeatItem = repeatSubMenu.findItem(checkItemId);
			if (repeatItem != null) {
				repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the menu groups setTrackAsSound passes to requestPermissions;
	 * they map to types 1, 2 and 4, which getTypeName names ringtone, notification and alarm. The
	 * first result must be 0 (PERMISSION_GRANTED).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				this.setTrackAsType(this.pendingPermissionType, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				this.setTrackAsType(this.pendingPermissionType, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == 0) {
				this.setTrackAsType(this.pendingPermissionType, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}
		// The pending request is cleared in every case: granted, denied or unrelated.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * On return to the screen, an expandable list is refreshed according to the manager's status:
	 * EXPANDED re-expands and SAVED reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio272209_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise
	 * none is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		if (this.pendingTrack != null) {
			saveState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		saveState.putString("LastBad7Html", this.lastTrackInfoHtml);
		saveState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollViewContainer = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewContainer != null) {
				this.trackInfoScrollY = scrollViewContainer.getScrollY();
				saveState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		saveState.putString("TrackInfoTitle", this.trackInfoTitle);
		saveState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		saveState.putString("TrackInfoArtist", this.trackInfoArtist);
		saveState.putString("TrackInfoYear", this.trackInfoYear);
		saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", this.trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady",
				this.refreshAnimating);
		saveState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		saveState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with flag 1, Context.BIND_AUTO_CREATE, so the service is created if needed, and
	 * registers three receivers, each guarded by a null check because onStop nulls them after
	 * unregistering.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.playerBound && !this.playerBindPending) {
			this.playerBindPending = true;
			Intent intent = new Intent(
					"com.sytabex.musikpopsunda.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, 1);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver,
						filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(
						this.playlistReceiver, filter);
			}
		}
		// When the bind has not completed yet, the bar stays disabled until onServiceConnected
		// calls updateSeekBar again.
		this.updateSeekBar();
	}

	/**
	 * Teardown mirrors onStart; the playlist is handed to the manager for saving unless a save is
	 * already running.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio272209_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.playerBound) {
			this.unbindService(this.playerConnection);
			this.playerBound = false;
			this.playerBindPending = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so later calls look them up again, and the blinker is stopped
		// with the time left visible.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A swatch of -1 means none and leaves the bar colour as it is; the action colour still goes
	 * to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControlsBar = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControlsBar != null) {
				musicControlsBar.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(actionColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts skipped and the URI appended for
	 * remote items, then wraps the result in listening_to; e.g. title "Song", artist "Band", year
	 * "1999" give "Song (Band, 1999)". Without a title the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String now = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				now = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					now += " (";
					if (hasArtist) {
						now += artist;
						if (hasAlbum) {
							now = now + ", " + album;
						}
						if (hasYear) {
							now = now + ", " + year;
						}
					} else if (hasAlbum) {
						now += album;
						if (hasYear) {
							now = now + ", " + year;
						}
					} else if (hasYear) {
						now += year;
					}
					now += ")";
				}
				if (item.isRemote()) {
					if (now.length() > 0) {
						now += " ";
					}
					now += item.uri;
				}
			} else if ((title = item.uri) != null && title.length() > 0) {
				now = item.uri;
			}
		}
		return this.getString(R.string.listening_to, now);
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist must come before the
	 * SAVE intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.SAVE", null, this,
				Audio272209_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				"Audio272209_playlist.json");
		Audio272209_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Row -1, meaning no row is fully visible, is stored as 0; setupAdapter reads "listIndex"
	 * back, and playback state and current track are stored with it. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int firstItem = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager receives maxAge with the file name; its answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.LOAD", null, this,
				Audio272209_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				"Audio272209_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Hands the manager a playlist built without the resource arrays, carrying the key and current
	 * modes, through the static slot, plus the resource ids of the four track arrays, and asks it
	 * to save after expanding; the refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio272209_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.key = "Audio272209/playlist_755302_544913_272209";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		Audio272209_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272209_track_files);
		intent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272209_track_titles);
		intent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272209_track_descriptions);
		intent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272209_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				"Audio272209_playlist.json");
		intent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * When both buttons exist, exactly one is visible; pause shows only when the service plays and
	 * plays this playlist, so a different list playing leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the key is empty, before any path is built.
	 */
	private boolean cacheFileExists(String key) {
		return this.cacheService != null && key != null && key.length() > 0
				&& new File(this.cacheService.getFilePath(key)).exists();
	}

	/**
	 * True for any non-null URL other than the one stored in lastTrackInfoHtml.
	 */
	private boolean hasNewTrackInfo(String url) {
		return url != null && !url.equals(this.lastTrackInfoHtml);
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by the button value, -1
	 * being DialogInterface.BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request first, then on OK opens the system write-settings screen for this
	 * package with request 50; cancel or dismissal clears the pending values.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = trackIndex;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case -1: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
							Audio272209.this.startActivityForResult(intent,
									50);
							break;
						}
						default: {
							Audio272209.this.pendingPermissionRequest = -1;
							Audio272209.this.pendingPermissionType = -1;
						}
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						Audio272209.this.pendingPermissionRequest = -1;
						Audio272209.this.pendingPermissionType = -1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs a bound service; when the service holds no playlist, the new one is simply handed
		// over.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have just made newPlaylist this.playlist, so this compares the service's
				// list with the new one; when they are equal, no index recovery is needed.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// A service playing some other list keeps it, and the new one is not handed
					// over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's stored index is trusted only when it points at the item the
					// service is playing; otherwise the item is searched in the new list by item,
					// then by URI, giving -1 if absent.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(playlistIndex),
									this.audioService.getCurrentItem())) {
						AudioItem curItem = this.audioService.getCurrentItem();
						if (curItem != null) {
							playlistIndex = newPlaylist.indexOf(curItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOf(curItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index outside the new list leaves its cursor where it was.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// Copies the service's playback state onto the new list.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing more; 0 is
	 * Toast.LENGTH_SHORT.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Transport icons and time labels take the accent colour; the shuffle and repeat indicators
	 * take iconColor from ThemeUtils.getSecondaryColor, which the indicator methods swap for the
	 * accent when a mode is on.
	 */
	private void applyThemeColors(int actionColor) {
		if (actionColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.accentColor = ThemeUtils
						.getPrimaryColor(ThemeUtils.getThemedContext(this,
								toolbarThemeResId));
			}
		} else {
			this.accentColor = actionColor;
		}
		// Without a toolbar theme, the icon colour equals the accent.
		this.iconColor = this.accentColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.iconColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId),
					this.accentColor);
		}
		ImageView iconView = (ImageView) this.findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) this.findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView statusView = (TextView) this.findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(this.accentColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.accentColor);
		}
		iconView = (ImageView) this.findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) this.findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) this.findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(this.accentColor);
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager still counts as capable.
	 */
	private boolean isCellularCapable() {
		boolean isCellularCapable = true;
		TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
		if (telephony != null && telephony.getPhoneType() == 0) {
			isCellularCapable = false;
		}
		return isCellularCapable;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Looks the seek bar up each time; it is enabled only while the service plays this playlist,
	 * takes the track duration as its max, and starts progressUpdater when playback runs.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// trackTitleView is nulled by onStop and playTrackAt, so the title is
					// rewritten after either.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && Audio272209.this.audioService != null) {
							if (Audio272209.this.isPlayingThisPlaylist()) {
								Audio272209.this.audioService.seekTo(progress);
							}
							Audio272209.this.setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reads the name stored by setRepeatMode, with OFF as default; the fallbacks below apply only
	 * when no preferences object is returned. Enum.valueOf throws for a name it does not know.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The adapter is created once and afterwards only given the new list; the list then scrolls to
	 * the row stored by savePlaybackPosition.
	 */
	private void setupAdapter() {
		if (this.playlistView != null) {
			if (this.playlistView.getAdapter() == null) {
				this.playlistView
						.setAdapter(new PlaylistAdapter(
								this, this,
								this, this.playlist,
								R.layout.audio_list_row_audio272209));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}
			if (this.pendingRefresh && this.playlist != null
					&& this.audioService != null) {
				boolean playingSame = this.playlist
						.isSameAs(this.audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different list.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingSame) {
					this.playTrackAt(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE; when it is missing, the menu group doubles as the permission
	 * request code so onRequestPermissionsResult can finish the job, with a rationale dialog first
	 * if the platform asks for one.
	 */
	private void setTrackAsSound(int ringtoneType, int listIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionType = listIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int button) {
								switch (button) {
								case -1: {
									ActivityCompat.requestPermissions(
											Audio272209.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Audio272209.this.pendingPermissionRequest);
									break;
								}
								default: {
									Audio272209.this.pendingPermissionRequest = -1;
									Audio272209.this.pendingPermissionType = -1;
								}
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								Audio272209.this.pendingPermissionRequest = -1;
								Audio272209.this.pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		} else {
			// Permission already granted: menu group 3 maps to type 4, the alarm, and the pending
			// fields are cleared.
			switch (ringtoneType) {
			case 1: {
				this.setTrackAsType(listIndex, 1);
				break;
			}
			case 2: {
				this.setTrackAsType(listIndex, 2);
				break;
			}
			case 3: {
				this.setTrackAsType(listIndex, 4);
				break;
			}
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionType = -1;
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Labels the three types setTrackAsType handles; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1: {
			return this.getString(R.string.ringtone);
		}
		case 2: {
			return this.getString(R.string.notification_sound);
		}
		case 4: {
			return this.getString(R.string.alarm_sound);
		}
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * The text is stored even when the view is missing, so it survives into the saved state.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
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

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio272209_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Requires external storage in the "mounted" state (Environment.MEDIA_MOUNTED) and a valid
	 * row; live streams are refused, and type 1, the ringtone, needs a device with a phone radio.
	 * The service reports back through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setTrackAsType(final int listIndex, final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(listIndex) ? this.playlist
						.getItem(listIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getTypeName(ringtoneType)), 1)
								.show();
					} else if (this.isCellularCapable()
							|| ringtoneType != 1) {
						// The item, the playlist folder and the type go to SetRingtoneService.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra(
								"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								1).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						1).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							this.getTypeName(ringtoneType)), 1).show();
		}
	}

	/**
	 * Ends a lookup: clears the task and the pending item at once, then on the handler swaps the
	 * spinner for info dialog 2.
	 */
	void showTrackInfo(final AudioItem info,
			final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					Audio272209.this.removeDialog(3);
					// TrackMetadata.empty() is compared by reference, so only the shared empty
					// instance counts as no metadata.
					if (metadata != null
							&& metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if (metadata
								.getSongTitle().length() > 0) {
							// A stream's song title is placed under the item title after two line
							// separators.
							Audio272209.this.trackInfoTitle = info
									.title
									+ newline
									+ newline
									+ metadata.getSongTitle();
						} else {
							Audio272209.this.trackInfoTitle = info.title;
						}
						// The stream block lists online state, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						String status = metadata.online != 0 ? Audio272209.this
								.getString(R.string.metadata_status_online)
								: Audio272209.this
										.getString(R.string.metadata_status_offline);
						Audio272209.this.trackInfoShoutcast = status
								+ newline
								+ Audio272209.this
										.getString(
												R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners)
								+ newline
								+ Audio272209.this
										.getString(
												R.string.metadata_peak_listeners,
												metadata.peakListeners)
								+ newline
								+ Audio272209.this
										.getString(
												R.string.metadata_max_listeners,
												metadata.maxListeners)
								+ newline
								+ Audio272209.this
										.getString(
												R.string.metadata_bitrate,
												metadata.bitrate);
					} else {
						Audio272209.this.trackInfoTitle = info.title;
						Audio272209.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so those sections stay hidden; the
					// description comes from the item, and the dialog opens at the top.
					Audio272209.this.trackInfoArtist = "";
					Audio272209.this.trackInfoAlbum = "";
					Audio272209.this.trackInfoYear = "";
					Audio272209.this.trackInfoDescription = info.description;
					Audio272209.this.trackInfoScrollY = 0;
					Audio272209.this.showingTrackInfo = true;
					Audio272209.this.showDialog(2);
					Audio272209.this
							.hasNewTrackInfo(info.uri);
				}
			});
		}
	}

	// The track-info helpers' steps: the lookup is over, so its task and its pending track are
	// dropped, and a newly filled dialog starts scrolled to the top.
	void hideTrackInfoLoading() {
		this.trackInfoTask = null;
	}

	void refreshTrackInfoView() {
		this.pendingTrack = null;
	}

	void bindTrackInfoFields() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Shuffle on tints with the accent colour; any other mode resets the icon and tints with
	 * iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicatorView = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
			case SHUFFLE: {
				indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL:
			default: {
				indicatorView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			}
			}
		}
	}

	/**
	 * Mode changes reach the local list, the service's list, the indicator and the preference
	 * file, in that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only if its order differs from the local list,
				// or when there is no local list.
				boolean needsShuffle = this.playlist != null ? !servicePlaylist
						.hasSameOrder(this.playlist) : true;
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
			case ONE_TRACK: {
				indicatorView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				indicatorView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case OFF:
			default: {
				indicatorView.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			}
			}
		}
	}

	/**
	 * Same order as setShuffleMode: service, local list, indicator, stored preference, optional
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * The cursor moves even without a bound service, but playback starts only when the adapter
	 * returns an item for the row and the service is bound.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
				: null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Nulled so updateSeekBar rewrites the title for the new track.
			this.trackTitleView = null;
			// Without a binding, the same play intent is used to bind, and onServiceConnected
			// updates the bar instead.
			if (!this.playerBound) {
				this.playerBindPending = true;
				this.bindService(intent, this.playerConnection, 1);
			} else {
				this.updateSeekBar();
			}
		}
	}

	@Override
	public void onItemClick(int listIndex) {
		if (listIndex >= 0) {
			this.playTrackAt(listIndex);
			Audio272209.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries only for a valid row; the ringtone entry also needs a phone radio, matching the
	 * check in setTrackAsType.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int listIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
			AudioItem item = this.playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled
					&& this.isCellularCapable()) {
				menu.add(1, listIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, listIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, listIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers: LOADED and EXPANDED adopt its current playlist with the
	 * stored modes, pass it to the service and rebuild the list, and expansion results end the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist current;
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, because it compares the service's
				// list with the old one; a service with no list counts too.
				boolean wasPlaying = Audio272209.this.audioService != null
						&& (Audio272209.this.audioService.getPlaylist() == null
						|| Audio272209.this.audioService.getPlaylist()
								.isSameAs(Audio272209.this.playlist));
				Playlist.RepeatMode repeatMode = Audio272209.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio272209.this.getShuffleMode();
				current = Audio272209_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					Audio272209.this.playlist = current;
					Audio272209.this.playlist.repeatMode = repeatMode;
					Audio272209.this.playlist.shuffleMode = shuffleMode;
					Audio272209.this.syncServicePlaylist(Audio272209.this.playlist);
					Audio272209.this.setupAdapter();
					Audio272209.this.updateShuffleIndicator(Audio272209.this.getShuffleMode());
					Audio272209.this.updateRepeatIndicator(Audio272209.this.getRepeatMode());
					// The loaded list is written back at once through savePlaylist.
					Audio272209.this.savePlaylist();
					if (wasPlaying) {
						Audio272209.this.audioService.setPlaylist(Audio272209.this.playlist);
						Audio272209.this.audioService.startIndex = 0;
					}
					Audio272209.this.updateSeekBar();
					// A paused service that plays this list gets the blinking time, as
					// onServiceConnected does.
					if (Audio272209.this.audioService != null && Audio272209.this.isPlayingThisPlaylist() && Audio272209.this.audioService
							.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio272209.this.blinker != null) {
							Audio272209.this.blinker.start();
						}
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports PLAYLIST_NOT_LOADED, the list is expanded from
				// resources instead, which also saves it afterwards.
				Audio272209.this.expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = Audio272209.this.audioService != null
						&& (Audio272209.this.audioService.getPlaylist() == null
						|| Audio272209.this.audioService.getPlaylist()
								.isSameAs(Audio272209.this.playlist));
				Playlist.RepeatMode repeatMode = Audio272209.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio272209.this.getShuffleMode();
				current = Audio272209_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					Audio272209.this.playlist = current;
					Audio272209.this.playlist.repeatMode = repeatMode;
					Audio272209.this.playlist.shuffleMode = shuffleMode;
					Audio272209.this.syncServicePlaylist(Audio272209.this.playlist);
					Audio272209.this.setupAdapter();
					Audio272209.this.updateShuffleIndicator(Audio272209.this.getShuffleMode());
					Audio272209.this.updateRepeatIndicator(Audio272209.this.getRepeatMode());
					if (wasPlaying) {
						Audio272209.this.audioService.setPlaylist(Audio272209.this.playlist);
						Audio272209.this.audioService.startIndex = 0;
					}
				}
				Audio272209.this.stopRefreshAnimation();
			} else if (!"com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast whose status is ERROR_EXPANDING changes anything here:
				// it stops the refresh animation.
				String playlistStatus = intent
						.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING: {
						Audio272209.this.stopRefreshAnimation();
						break;
					}
					default:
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
	 * Updates the transport bar from the service's broadcasts; every one is ignored unless the
	 * service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio272209.this.isPlayingThisPlaylist()) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateName = intent
							.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(playbackStateName);
					switch (state) {
					// Stopped resets bar, time and buttons, stops blinking with the time visible,
					// and blanks the title unless it already reads no_track.
					case Stopped: {
						if (Audio272209.this.seekBar == null) {
							Audio272209.this.seekBar = (SeekBar) Audio272209.this
									.findViewById(R.id.seekbar);
						}
						if (Audio272209.this.seekBar != null) {
							Audio272209.this.seekBar.setProgress(0);
						}
						Audio272209.this.setCurrentTimeText("0:00");
						Audio272209.this.updatePlayPauseButtons(false);
						if (Audio272209.this.blinker != null && Audio272209.this.currentTimeView != null) {
							Audio272209.this.blinker.stop();
							Audio272209.this.currentTimeView
									.setVisibility(View.VISIBLE);
						}
						if (Audio272209.this.statusText != null
								&& !Audio272209.this.statusText.equals(Audio272209.this
										.getString(R.string.no_track))) {
							Audio272209.this.setTrackTitle("");
						}
						break;
					}
					// updateSeekBar restarts progressUpdater for the new playback.
					case Playing: {
						Audio272209.this.updateSeekBar();
						Audio272209.this.updatePlayPauseButtons(true);
						if (Audio272209.this.blinker == null || Audio272209.this.currentTimeView == null) break;
						Audio272209.this.blinker.stop();
						Audio272209.this.currentTimeView
								.setVisibility(View.VISIBLE);
						break;
					}
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused: {
						Audio272209.this.updatePlayPauseButtons(false);
						if (Audio272209.this.blinker == null) break;
						Audio272209.this.blinker.start();
						break;
					}
					// Preparing shows the new title and the pause button and zeros the bar before
					// the track has a position.
					case Preparing: {
						if (Audio272209.this.audioService != null) {
							Audio272209.this.setTrackTitle(Audio272209.this
									.audioService.getNowPlayingText());
						}
						Audio272209.this.updatePlayPauseButtons(true);
						if (Audio272209.this.blinker != null && Audio272209.this.currentTimeView != null) {
							Audio272209.this.blinker.stop();
							Audio272209.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio272209.this.seekBar != null) {
							Audio272209.this.seekBar.setProgress(0);
						}
						Audio272209.this.setCurrentTimeText("0:00");
						break;
					}
					default:
						break;
					}
					// Every state change redraws the rows.
					RecyclerView.Adapter adapter = Audio272209.this.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio272209.this.seekBar != null) {
						int position = intent
								.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						Audio272209.this.seekBar.setProgress(position);
						Audio272209.this.setCurrentTimeText(TimeFormatter
								.format(position));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while the service is stopped, any other text is
					// blanked unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio272209.this
								.getString(R.string.no_track);
					} else if (Audio272209.this.audioService != null
							&& Audio272209.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio272209.this.statusText != null
							&& !Audio272209.this.statusText.equals(Audio272209.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio272209.this.setTrackTitle(nowPlayingText);
				} else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
						&& "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title.
					String errorStatus = intent
							.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (errorStatus != null) {
						Audio272209.this.setTrackTitle(errorStatus);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each row with files on disk and with what the
	 * service is playing; it runs on the AsyncTask background thread, and its result tells
	 * onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio272209 activity;

		@Override
		protected final Object doInBackground(Object[] callParams) {
			boolean fileRemoved = false;
			if (this.activity.playlist != null
					&& this.activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist
							.isSameAs(this.activity.audioService
									.getPlaylist());
					// When the service plays another list, items are matched against
					// AudioItem.empty() instead of the service's item.
					AudioItem current = samePlaylist ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int i = 0;
					int listSize = this.activity.playlist.size();
					while (i < listSize && !this.isCancelled()) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.matches(current);
							if (this.activity.cacheService.contains(key)) {
								CacheItem cacheItem = this.activity.cacheService
										.getItem(key);
								if (cacheItem.downloaded) {
									// A downloaded record loses its flag when caching is disabled
									// or its file no longer exists.
									boolean removeFile = !keepCache || !this.activity
											.cacheFileExists(key);
									if (removeFile) {
										this.activity.cacheService
												.setDownloaded(key, false);
										fileRemoved = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on; PLAYING
								// or STREAMING records are set to STOPPED unless they belong to
								// the current track of this playlist.
								if (isAutoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type
													.isLiveStream()) {
										this.activity.cacheService.download(
												item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isCurrent) {
										this.activity.cacheService
												.setStatus(
														key,
														CacheItem.CacheState.STOPPED);
										fileRemoved = true;
									}
								}
							}
							// The current track's record then takes the service's state: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.cacheService.setStatus(
												key, CacheItem.CacheState.STREAMING);
										fileRemoved = true;
									} else {
										this.activity.cacheService.setStatus(
												key, CacheItem.CacheState.PLAYING);
										fileRemoved = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(key,
											CacheItem.CacheState.PAUSED);
									fileRemoved = true;
								}
							}
						}
						++i;
					}
				} else {
					// With no player bound, only the downloaded flags are checked.
					int i = 0;
					int listSize = this.activity.playlist.size();
					while (i < listSize && !this.isCancelled()) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (this.activity.cacheService.contains(key)) {
								CacheItem cacheItem = this.activity.cacheService
										.getItem(key);
								if (cacheItem.downloaded) {
									boolean removeFile = !keepCache || !this.activity
											.cacheFileExists(key);
									if (removeFile) {
										this.activity.cacheService
												.setDownloaded(key, false);
										fileRemoved = true;
									}
								}
							}
						}
						++i;
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
			}
			return new Boolean(fileRemoved);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean fileRemoved = (Boolean) result;
			if (!this.isCancelled() && fileRemoved) {
				if (this.activity.playlistView != null) {
					RecyclerView.Adapter adapter = this.activity.playlistView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Adopts the bound AudioService and reconciles playlists, then refreshes the bar and
	 * indicators.
	 */
	private class PlayerServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the service instance.
			Audio272209.this.audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference.get();
			Audio272209.this.playerBound = true;
			Audio272209.this.updateSeekBar();
			if (Audio272209.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio272209.this.blinker != null) {
					Audio272209.this.blinker.start();
				}
			}
			if (Audio272209.this.playlist != null && Audio272209.this.audioService != null) {
				Playlist servicePlaylist = Audio272209.this.audioService
						.getPlaylist();
				// When the service already holds this same non-empty list, its instance replaces
				// the local one so both sides share one object; an empty or missing service list
				// gets the local one; a different list is left alone.
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					if (Audio272209.this.playlist
							.isSameAs(servicePlaylist)) {
						Audio272209.this.playlist = servicePlaylist;
						Audio272209.this.audioService.startIndex = 0;
						Audio272209.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio272209.this.playlistView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio272209.this.audioService.setPlaylist(Audio272209.this.playlist);
					Audio272209.this.audioService.startIndex = 0;
					Audio272209.this.audioService.setAutoPlay(false);
				}
				// A pending refresh starts track 0 now that the service exists.
				if (Audio272209.this.pendingRefresh) {
					Audio272209.this.playTrackAt(0);
					Audio272209.this.pendingRefresh = false;
				}
			}
			Audio272209.this.updateShuffleIndicator(Audio272209.this.getShuffleMode());
			Audio272209.this.updateRepeatIndicator(Audio272209.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy clears
			// it.
			Audio272209.this.playerBound = false;
		}
	}

	/**
	 * Adopts the cache service, points it at this screen's cache file and starts a CacheSyncTask;
	 * the activity reference is set before execute because doInBackground reads it.
	 */
	private class CacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio272209.this.cacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			Audio272209.this.cacheBound = true;
			Audio272209.this.cacheService.requestCacheFile("Audio272209_cache.dat");
			Audio272209.this.cacheSyncTask = new CacheSyncTask();
			Audio272209.this.cacheSyncTask.activity = Audio272209.this;
			Audio272209.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnect clears the bound flag and the cache session.
			Audio272209.this.cacheBound = false;
			Audio272209.this.cacheSession = null;
		}
	}
}
