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

public class Audio272161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean firstRun = true;

	/**
	 * Static activity helper class instance.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not resolved; onCreate fills it once.
	 */
	int defaultColor = -1;

	/**
	 * Song to get track info for when dialog shows.
	 * Stored as instance variable so we can maintain state over screen orientation, etc.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Task that is getting track info for the pending item.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Track Info values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Used to avoid hammering servers for bad stream.
	 * If last getting track info for a bad stream failed, this holds the URI that was tried.
	 * Volatile since it can be set in a background thread and read in the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Boolean set to true when showing track info; false when not.
	 */
	boolean showingTrackInfo;

	/**
	 * Current title, shown in control area.
	 */
	private String statusText;

	/**
	 * Current playlist.
	 */
	private Playlist playlist;

	/**
	 * RecyclerView that shows the playlist.
	 */
	protected RecyclerView playlistView;

	/**
	 * RecyclerView layout manager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Cache service connection.
	 */
	private CacheSession cacheConnection;

	/**
	 * Is playlist allowed to load the online file?
	 */
	private boolean playlistExpandable;

	/**
	 * Start playing the first track once the playlist and the service are ready.
	 */
	private boolean pendingRefresh;

	/**
	 * If the permissions check generates a permission request,
	 * the item type (1st param) and item number (2nd param) for which we're requesting permission.
	 * Type == -1 when no request is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means no sound request is pending.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Menu item for refresh progress indicator.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Show the refresh progress as soon as the menu item exists.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu shows the refresh action.
	 */
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Whether we retained the instance when it restarted due to screen orientation (etc).
	 */
	private boolean retainingInstance;

	/**
	 * Toast we show to communicate info to user.
	 */
	private Toast toast = null;

	/**
	 * Colors of the music controls.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Default ARGB white with alpha 0xDF (223 of 255); applyThemeColors replaces both colors.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	private int toolbarColor;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Views of the music controls.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Set in onCreate from the display rotation; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Play and pause buttons that need to sync with audio service state.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private CacheSyncTask cacheSyncTask;

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indices, such as a click on no row, are ignored.
		if (itemIndex >= 0) {
			playTrackAt(itemIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// bail if no playlist
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			// The menu is built only for a valid index. Track info needs a non-null item, while
			// sound and share entries appear for every valid index.
			AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony; the same rule is checked again in
			// setSoundForItem.
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		// The item id carries the playlist index set in onCreateTrackContextMenu; the group id
		// selects the action.
		int itemIndex = item.getItemId();
		// An id of -1 carries no playlist index, so the item goes to super.
		if (itemIndex != -1) {

			// every handled group returns true
			result = true;

			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneMenuEnabled) {
						// Setting a sound needs WRITE_SETTINGS first; the storage permission step
						// follows only after it is granted.
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							requestStorageAndSetSound(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;

				case 2:
					if (this.notificationMenuEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							requestStorageAndSetSound(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;

				case 3:
					if (this.alarmMenuEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							requestStorageAndSetSound(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;

				case 4:
					if (this.shareMenuEnabled) {
						String messageText = "";
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								messageText = buildListeningText(audioItem);
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					// Get Track Info
					if (this.playlist != null) {
						AudioItem actualItem = this.playlist.getItem(itemIndex);
						if (actualItem != null) {
							actualItem.type.isLiveStream();
							this.pendingTrackInfoItem = actualItem;
							// Dialog 3 is the progress dialog. Its onPrepareDialog starts the
							// fetch for pendingTrackInfoItem, so the item must be set before this
							// call.
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download MP3. Must have metadata and not be a live stream.
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemIndex);
						if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								// Without a bound cache service, the download is started through
								// an intent. The AUTOPLAY extra is true here and false for group
								// 12.
								Intent promptIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								promptIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								promptIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);

								startService(promptIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download MP3 without playing it. Must have metadata and not be a live stream.
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemIndex);
						if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent promptIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								promptIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								promptIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

								startService(promptIntent);
							}
						}
					}
					break;

				case 13:
					// Cancel the download of the item; needs the cache service.
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				//----------------------------------------------------------------
				//  Playlist item was clicked, so start playing at that track item
				//----------------------------------------------------------------
				case 14:
					playTrackAt(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				//----------------------------------------------------------------
				//  Context menu "Play" clicked, so start playing at that track item
				//----------------------------------------------------------------
				case 15:
					playTrackAt(itemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				//----------------------------------------------------------------
				//  Context menu "Pause" clicked, so pause the audio if playing
				//----------------------------------------------------------------
				case 16:
					if (audioService != null) {
						// Pause and stop act only when the service plays this playlist and this
						// item is its current track.
						boolean isCurrent = (this.playlist != null) && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				//----------------------------------------------------------------
				//  Context menu "Stop" clicked, so stop the audio if playing
				//----------------------------------------------------------------
				case 17:
					if (audioService != null) {
						boolean isCurrent = (this.playlist != null) && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				//----------------------------------------------------------------
				//  Context menu "Clear Position" clicked
				//----------------------------------------------------------------
				case 18: {
					boolean itemUpdated = false;

					boolean isInitialized = (this.audioService != null) && (this.playlist != null);
					if (isInitialized) {
						// The current track is rewound in the player. Its cached position is reset
						// too when the cache service is bound.
						boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// rewind the player, too
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
							}
							itemUpdated = true;
						} else {
							// A track that is not current only has its stored position reset,
							// which needs the cache service; without it nothing changes.
							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);

								itemUpdated = true;
							}
						}

						// The list is redrawn only when a position actually changed.
						if (itemUpdated) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				//----------------------------------------------------------------
				//  Context menu "Delete" clicked, so delete the cached file
				//----------------------------------------------------------------
				case 19:
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								Intent promptIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								promptIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);

								startService(promptIntent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Menu items for which we're handling state
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Only the entry for the current mode is checked; SEQUENTIAL maps to off and every
				// other mode to on.
				int subMenuItemResource = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuItemResource);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int subMenuItemResource;
				switch (mode) {
					case OFF:
						subMenuItemResource = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemResource = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemResource = R.id.repeat_mode_all;
						break;
					default:
						subMenuItemResource = R.id.repeat_mode_off;
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(subMenuItemResource);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle menu items for which we're handling state
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				// stop
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// handled stays false for the shuffle items, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track: {
				// Right now it just reports "No Current Track" in a Toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.share: {
				String messageText = "";

				// If a track is currently loaded, share it. Else share the playlist's current item.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The placeholder "no track" title is never shared as a song name.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						messageText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// A current index of -1 means no selection, and the fallback text below is
					// used.
					AudioItem audioItem = this.playlist.getCurrentItem();
					messageText = buildListeningText(audioItem);
				}

				// An empty message falls back to "listening to" with the app name.
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.refresh:
				// The list position is saved before the playlist is replaced by the expansion.
				savePlaybackPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	//--------------------------------------------------------------------------------------
	//  AndromoActivity overrides
	//--------------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272161_activity_title);
	}

	//--------------------------------------------------------------------------------------
	//  Activity overrides
	//--------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a view has been clicked.
	 * Handles the play, pause, stop, previous, next, shuffle and repeat buttons.
	 */
	@Override
	public void onClick(View target) {
		if (target != null) {
			int resID = target.getId();

			if (resID == R.id.play) {
				//---------------------------------------------------------------
				//  Play current track in the playlist, defaulting to first track
				//---------------------------------------------------------------
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// pass playlist item we want to play
					int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resID == R.id.pause) {
				//---------------------------------------------------------------
				//  Pause the audio if we have the service
				//---------------------------------------------------------------
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (resID == R.id.stop) {
				//---------------------------------------------------------------
				//  Stop the audio if we have the service
				//---------------------------------------------------------------
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (resID == R.id.prev) {
				//---------------------------------------------------------------
				//  Previous button has been pressed
				//---------------------------------------------------------------
				if (isPlaylistPlaying()) {
					// playlist playing so tell audio service to handle the button
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (this.playlist != null) {
					// playlist not playing, so handle the button here
					this.playlist.previous();

					// When the service is not playing this playlist, previous and next only move
					// the selection locally and redraw.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (resID == R.id.next) {
				//---------------------------------------------------------------
				//  Next button has been pressed
				//---------------------------------------------------------------
				if (isPlaylistPlaying()) {
					// playlist playing so tell audio service to handle the button
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (this.playlist != null) {
					// playlist not playing, so handle the button here
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (resID == R.id.indicator_shuffle) {
				// toggle shuffle mode and display toast describing new state
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resID == R.id.indicator_repeat) {
				// toggle repeat mode and display toast describing new state
				Playlist.RepeatMode currentMode = getRepeatMode();

				// Each click moves repeat one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF.
				switch (currentMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

					default:
						break;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------
	//  Change track repeat and shuffle states, etc
	//--------------------------------------------------------------------------------------

	/**
	 * Called by the onClick handler for shuffle button and the Shuffle Mode menu.
	 *
	 * @param mode Shuffle mode.
	 * @param message Text to show in toast, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// set playlist to mode, doing the shuffle if necessary
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// set service playlist to mode, doing the shuffle if necessary
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when its order differs from the activity
				// playlist, or when there is none. Lists that already share an order are not
				// shuffled twice.
				if ((this.playlist == null) || (servicePlaylist.hasSameOrder(this.playlist) == false)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// save preference
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		// Toasts are shown only for the button; the menu passes null.
		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only applies the active tint.
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Called by the onClick handler for repeat button and the Repeat Mode menu.
	 *
	 * @param mode Repeat mode.
	 * @param message Text to show in toast, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
		// The service and the activity playlist both get the mode, so playback and the stored
		// playlist agree.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// save preference
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//--------------------------------------------------------------------------------------
	//  Methods that start the audio playing
	//--------------------------------------------------------------------------------------

	/**
	 * Plays a track with the specified index in the playlist RecyclerView.
	 *
	 * @param index Playlist index of the track to provide to the service
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes from the adapter. If there is no adapter or no item, or the service is
		// not bound, only the current index changes.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			// set the service playlist
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);

			startService(serviceIntent);

			// re-read the track title view when the title is next shown
			trackTitleView = null;

			// The first play may come before the service is bound; binding then delivers the
			// service, and onServiceConnected updates the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hand the specified playlist to the audio service, keeping the current track of the service playlist.
	 *
	 * @param newPlaylist Playlist to hand to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service playlist already has the same contents as the activity playlist,
				// the index lookup is skipped. The service state is still copied and the new
				// playlist is still handed over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// Contents differ and the playlists are not the same playlist. The method
					// returns here without calling setPlaylist, so the service keeps playing its
					// own list untouched.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept only while it still points at the item the service
					// is actually playing. Otherwise the current item is searched in newPlaylist,
					// first as the same item and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// The URI lookup is the fallback for a reloaded playlist whose
								// items are new objects with the same URIs. If both lookups fail,
								// index stays -1.
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the current index of newPlaylist
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist so its state matches
				// what the service is doing before the service receives it.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	//--------------------------------------------------------------------------------------
	//  Class that will handle the intents broadcast from the service
	//--------------------------------------------------------------------------------------

	/**
	 * Listener for broadcast intents from service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist. A service that is busy with another playlist must not move this screen's
			// seek bar, title or buttons.
			if (isPlaylistPlaying()) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must hold the exact name of an AudioService.PlaybackState
					// constant. Enum.valueOf in the switch below throws on an unknown name and on
					// null.
					String stateText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					// handle state
					switch (AudioService.PlaybackState.valueOf(stateText)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// The buttons switch to pause during preparation, before playback
							// actually starts.
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							// A new track starts at 0:00 with the blink stopped, so the time is
							// visible.
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// After onStop cleared seekBar it is looked up again before it is
							// reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player clears the title unless the placeholder "no track"
							// is already shown.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						default:
							break;
					}

					// force items whose state has changed to update
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					// Every row is redrawn, because any item's state may have changed.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String title = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					// A blank title shows "no track". When stopped, a title that arrives late is
					// cleared instead of shown.
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);

				} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	} // end AudioServiceReceiver class

	/**
	 * Listener for broadcast intents from audio cache service; currently ignores them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // end AudioCacheServiceReceiver class

	/**
	 * Listener for broadcast intents from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// PLAYLIST_LOADED also saves the playlist and restarts the blink if paused;
			// PLAYLIST_EXPANDED hides the refresh indicator instead.
			if ("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced below, because it compares the service
				// playlist with the old activity playlist. Moving it after the assignment would
				// compare against the newly loaded playlist instead. It is also true when the
				// service has no playlist at all.
				boolean servicePlaylistEqualsActivityPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// retrieve the playlist and update UI
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio272161_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistToFile();

					// The new playlist goes to the service only if the service was playing the old
					// activity playlist or had none. A service playing some other playlist keeps
					// it.
					if (servicePlaylistEqualsActivityPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no file exists, so go get playlist explicitly
				expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering rule as the PLAYLIST_LOADED branch: evaluate this before playlist
				// is reassigned, or the comparison no longer refers to the playlist the service
				// was playing.
				boolean servicePlaylistEqualsActivityPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// retrieve the playlist and update UI
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio272161_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaylistEqualsActivityPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop the refresh indicator
				hideRefreshMenuItem();
			} else if ("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be the name of a PlaylistStatus constant, because valueOf
				// throws on any other string. Only ERROR_EXPANDING changes the UI; every other
				// status is ignored.
				String playlistStatus = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							// error getting online playlist; stop the refresh indicator
							hideRefreshMenuItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listener for broadcast intents from SetRingtone service; currently ignores them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	//--------------------------------------------------------------------------------------
	//  Handle background binding to service
	//--------------------------------------------------------------------------------------

	/**
	 * Class for managing audio service connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection with the service is established.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; the service is read from its service reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused service starts the blink right after binding, so the paused time is visible
			// at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// obtain the service playlist
				Playlist playlistCopy = audioService.getPlaylist();

				// A non-empty service playlist that is the same playlist replaces ours, so the
				// activity and service share one object and its state.
				if ((playlistCopy != null) && (playlistCopy.size() != 0)) {
					// use the service playlist if it is the same playlist
					if (playlist.isSameAs(playlistCopy)) {
						playlist = playlistCopy;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is re-pointed so its rows show the state of the shared
						// service playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistCopy);
						}
					}
				} else {
					// no service playlist, so hand it ours
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is replaced by ours, without auto-play.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending start plays the first track once both the playlist and the service
				// exist.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// Class for managing audio cache service connection.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Asks the cache service for this activity's own cache index file.
			audioCacheService.requestCacheFile("Audio272161_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272161.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheConnection is cleared along with the bound flag.
			cacheServiceBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips visibility; every site that stops the blinker sets the view
				// VISIBLE again.
				blinkOn = !blinkOn;
			}
		}
	});

	//--------------------------------------------------------------------------------------
	//  Class we use to synchronize the cache index with the playlist
	//--------------------------------------------------------------------------------------

	/**
	 * Brings the states of the cached items of the playlist in line with the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio272161 activity;

		/**
		 * @return True if any cache items were changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged;

			// Nothing is synced until both the playlist and the bound cache service exist.
			// Otherwise the task reports no change and onPostExecute does not redraw.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// Playing, paused and streaming states are assigned only when the service
					// plays this same playlist. A different playlist's current track must not mark
					// any of our rows.
					boolean servicePlaylistEqualsActivityPlaylist = activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

					// the current track, but only if the service plays our playlist
					AudioItem currentItem = servicePlaylistEqualsActivityPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					itemsChanged = false;
					// The loop checks isCancelled() on every item, so onStop's cancel(true) ends
					// the pass between items instead of after the whole list.
					for (int index = 0; ((index < trackCount) && (isCancelled() == false)); index += 1) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (activity.audioCacheService.contains(audioUri)) {
								// The cached flag is cleared when caching is turned off or the
								// file is no longer on disk. For example, a cached item whose file
								// was deleted while caching is enabled gets cached=false.
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								// forget cached items whose file is gone or whose caching is disabled
								if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(audioUri))) {
									activity.audioCacheService.setDownloaded(audioUri, false);
									itemsChanged = true;
								}

								// A QUEUED item starts downloading only when downloading is
								// enabled and the item has metadata and is not live; live streams
								// are never downloaded. A PLAYING or STREAMING item that is not
								// the service's current track is reset to STOPPED.
								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (downloadingEnabled && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									// queued item, so start caching
									if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if (((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
										&& (!servicePlaylistEqualsActivityPlaylist || !isCurrentItem)) {
									// item thinks it's playing but isn't
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused. When stopped it keeps whatever
							// state the checks above left.
							if (servicePlaylistEqualsActivityPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// without the audio service, only clean up the cached items
					int trackCount = activity.playlist.size();
					itemsChanged = false;

					for (int index = 0; ((index < trackCount) && (isCancelled() == false)); index += 1) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;

							// Without the audio service there is no current track to compare
							// against. Only the stale cached flags are cleared, and play states
							// are left alone.
							if (activity.audioCacheService.contains(audioUri) && activity.audioCacheService.getItem(audioUri).downloaded
									&& !(cachingEnabled && activity.isCachedFileAvailable(audioUri))) {
								activity.audioCacheService.setDownloaded(audioUri, false);
								itemsChanged = true;
							}
						}
					}
				}
			} else {
				itemsChanged = false;
			}

			// Always returns a non-null Boolean, which onPostExecute unboxes without a null check.
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the playlist if doInBackground() changed any cache item.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never redraws, even if some items changed before the cancel
			// arrived.
			if ((isCancelled() == false) && changed && (this.activity.playlistView != null)) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // end CacheSyncTask class

	/**
	 * Return true if the cache service has a file for the specified URI.
	 */
	private boolean isCachedFileAvailable(String audioUri) {
		// False when the cache service is not bound or the URI is null or empty. Otherwise it
		// checks that the file at the service's cache path exists on disk.
		return (this.audioCacheService != null) && (audioUri != null) && (audioUri.length() > 0) && new File(this.audioCacheService.getFilePath(audioUri)).exists();
	}

	//--------------------------------------------------------------------------------------
	//  Support for track info dialog
	//--------------------------------------------------------------------------------------

	/**
	 * Handle creation of managed dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case 2: {
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setIcon(0)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Clearing showingTrackInfo on close and on cancel keeps a
								// restored activity from showing the dialog again.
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
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// cancel the task if the progress dialog is canceled
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the running fetch and forgets the
						// pending item, so its callback cannot open the info dialog afterwards.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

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

		return dialog;
	}

	/**
	 * This method is called for every Dialog in the activity each time before it is shown to the user.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case 2: {
				// Fields are filled only while showingTrackInfo is set. Each section's heading,
				// divider and text are hidden together when that value is null or empty.
				if (showingTrackInfo && (trackInfoView != null)) {
					// assign title view
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// assign artist views
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// assign album views
					heading = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// assign year views
					heading = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// assign shoutcast views
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// assign description views
					heading = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the text has been laid out.
								// A saved scrollY can then be applied to the full content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Dialog 3 does the work: it starts the track-info fetch for pendingTrackInfoItem
				// and later closes itself. When the results are in, it hands over to dialog 2,
				// which shows them.
				final AudioItem audioItem = this.pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream whose last fetch failed is not fetched again. lastBadHtml
						// holds that URI, and the dialog opens at once with empty metadata
						// instead.
						if (differsFromLastBadHtml(audioItem.uri)) {
							// live stream, so get its stream info from the server
							this.pendingTrackInfoItem = audioItem;

							HtmlFetchTask.LoadCallback listener = new Audio272161$16(this, audioItem);
							HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
							trackInfoTask = htmlFetchTask;
							htmlFetchTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						this.pendingTrackInfoItem = audioItem;

						TrackInfoCallback listener = new Audio272161$17(this, audioItem);

						if (audioItem.isAsset()) {
							// assets are opened from the playlist's asset folder
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = audioItem.uri;
								String folderPath = playlist != null ? playlist.folder : null;
								// Asset path is folder + "/" + uri. For example, folder "music"
								// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
								// the uri alone.
								String filePath = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + fileName : fileName;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, showing
								// empty metadata. It gets there through the same posted path as a
								// fetch that finishes.
								e.printStackTrace();

								// clear the track info objects
								trackInfoTask = null;
								this.pendingTrackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Audio272161$18(this, audioItem));
								}
							}
						} else {
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						}
					}
				} else if (uiHandler != null) {
					// With no pending item, for example after the state was restored without one,
					// there is nothing to fetch, so the progress dialog is closed.
					uiHandler.post(new Audio272161$19(this));
				}
				break;
			}
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Called from fetch callbacks as well as the main thread. Only the field resets happen
		// here; all dialog work is posted.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						String systemLineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// The stream title goes under the playlist title after a blank line.
							// For example, "Radio" and "Song" give "Radio", an empty line, then
							// "Song".
							trackInfoTitle = audioItem.title + systemLineSeparator + systemLineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status shows as online and zero as offline. It is followed by
						// the current/unique, peak and maximum listener counts and the bitrate,
						// one per line.
						trackInfoShoutcast =
								((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + systemLineSeparator +
										getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + systemLineSeparator +
										getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + systemLineSeparator +
										getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + systemLineSeparator +
										getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// set flag so we show dialog as soon as it's prepared
					showingTrackInfo = true;

					showDialog(2);

					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Return true if specified URI is not equal to last bad HTML string.
	 * This string, if not empty, contains the last URI for which we unsuccessfully got track info.
	 *
	 * @param uri URL to check.
	 *
	 * @return True if specified URI is not equal to last bad HTML string.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		// False for a null URI, so live items without a URI never start a fetch. While lastBadHtml
		// is null, every non-null URI differs.
		return ((uri != null) && (uri.equals(lastBadHtml) == false));
	}

	//--------------------------------------------------------------------------------------
	//  Support for permission requests
	//--------------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request codes 1 to 3 are the sound types passed to requestPermissions. The pending
		// fields are cleared afterwards for every code.
		switch (requestCode) {
			case 1: {
				// An empty result array, as when the request is interrupted, counts as denied.
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		// reset permission fields
		this.pendingPermissionType = -1;
		this.pendingPermissionIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 matches the request code used to open the write-settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// permission was granted, so set the pending sound
				if ((this.pendingPermissionType != -1) && (this.pendingPermissionIndex != -1)) {
					// The flow continues to the storage step with the type and index saved before
					// leaving the app.
					requestStorageAndSetSound(this.pendingPermissionType, this.pendingPermissionIndex);
				}
			}
			else {
				// clear pending permission fields
				this.pendingPermissionType = -1;
				this.pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//--------------------------------------------------------------------------------------
	//  Handle lifecycle events
	//--------------------------------------------------------------------------------------

	/**
	 * Called when activity is first created.
	 *
	 * @param instance    bundle used to store state if re-creating after system has killed it, etc.
	 */
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

		// set the toolbar title to the activity name
		setToolbarTitle(R.string.Audio272161_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id set in its own layout file, instead
			// of being assigned a new one.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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

		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this view is used without a null check here and
		// everywhere else in the class.
		this.playlistView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(this.layoutManager);

		// -1 means the name index has not been resolved yet; it is looked up once and reused for
		// the share text.
		if (this.defaultColor == -1) {
			this.defaultColor = AppUtils.getDefaultColor(this);
		}

		// whether track info is showing or being fetched
		boolean isRetained;

		if (instance != null) {
			this.showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = instance.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) instance.getParcelable("GettingTrackInfo");

			// The activity counts as retained whenever a track-info fetch was pending or the info
			// dialog was showing when the state was saved.
			isRetained = (this.pendingTrackInfoItem != null) ? true : this.showingTrackInfo;

			// restore track info title, artist, album, year, shoutcast metadata, and description
			this.trackInfoTitle = instance.getString("TrackInfoTitle");
			this.trackInfoAlbum = instance.getString("TrackInfoAlbum");
			this.trackInfoArtist = instance.getString("TrackInfoArtist");
			this.trackInfoYear = instance.getString("TrackInfoYear");
			this.trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
			this.trackInfoDescription = instance.getString("TrackInfoDescription");
			// Defaults to 0, because the scroll position is saved only while the info dialog is
			// showing.
			this.trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

			// get status text
			this.statusText = instance.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = instance.getBoolean("NeedRefreshAction");

			this.playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
		} else {
			isRetained = false;
		}

		this.pendingRefresh = false;

		// While the playlist manager is already loading, no second load is started. Its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the result instead.
		if (!Audio272161_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272161_track_types, R.array.Audio272161_track_files);
			if (this.playlistExpandable) {
				// Expandable playlists are loaded from the saved file. The maximum age is 86400000
				// ms (24 hours) normally, and 0 while track info is showing or being fetched.
				this.needRefreshAction = true;

				// while track info is showing or being fetched, don't refresh yet
				loadPlaylistFromFile(!this.showingTrackInfo && !isRetained ? 86400000L : 0L);
			} else {
				// get playlist from resources
				Playlist.PlaylistExpander ctor = new Playlist.PlaylistExpander(this);
				// This id must match the one in expandPlaylist, so both paths build the same
				// playlist identity.
				ctor.key = "Audio272161/playlist_755302_544913_272161";
				Playlist.PlaylistExpander expander = ctor.fromResources(this, R.array.Audio272161_track_files, R.array.Audio272161_track_titles, R.array.Audio272161_track_descriptions, R.array.Audio272161_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				this.playlist = expander.build();
				refreshTrackList();
			}
		} else {
			if (instance == null) {
				// Without saved state, both flags are set to the same computed value, so the
				// refresh action appears exactly when the playlist can expand.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272161_track_types, R.array.Audio272161_track_files);
			}

			// if we're expanding, show the working indicator
			if (Audio272161_PlaylistManager.isExpanding(this)) {
				// The progress indicator may be requested before the menu exists.
				// showRefreshMenuItem then only records the request for onCreateOptionsMenu.
				showRefreshMenuItem();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up the content ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 derives the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called when the activity is shutting down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled so its callback does not touch a destroyed activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;

		// The reference is dropped; the service may keep running after it is unbound.
		this.audioService = null;
	}

	/**
	 * Called when activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save the expanded playlist to local storage unless it's being saved already
		if (this.playlistExpandable && !Audio272161_PlaylistManager.isSaving(this)) {
			// An expandable playlist is saved when the activity stops, unless the manager is
			// already saving one.
			savePlaylistToFile();
		}

		// Stops the cache sync between items; its result is dropped in onPostExecute once
		// cancelled.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both flags, so onStart binds again when the activity returns.
		if (this.serviceBound) {
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		// unregister the receiver and reference to it
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// unregister the SetRingtone receiver and reference to it
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		// unregister the playlist manager receiver and reference to it
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// nullify the views so they don't try to update
		this.trackTitleView = null;
		// These views are cleared so they are looked up again after restart; progressUpdater stops
		// rescheduling while seekBar is null.
		this.seekBar = null;

		hideRefreshMenuItem();
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked, so a bind that was requested but has not connected yet is not
		// requested again. playTrackAt uses the same pair.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;

			// BIND_AUTO_CREATE creates the service if needed. PLAYER_TYPE 0 matches the value the
			// play button sends.
			Intent promptIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			promptIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(promptIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// register the activity as the receiver of status intents from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// The three receivers registered here are unregistered in onStop. Each field is
				// nulled there so the next onStart registers it again.
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// register the activity as the receiver of status intents from the SetRingtone service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// register the activity as the receiver of status intents from the playlist manager
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio272161_PlaylistManager.getStatus(this);
			// On return, an EXPANDED playlist is expanded again, while a SAVED one is reloaded
			// with the same 24-hour limit as onCreate.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written on every pause, so they outlive the
		// process.
		savePlaybackPosition();

		// reset the retaining instance flag
		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Save the track info dialog state and the playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// The keys here must match those read in onCreate, including "LastBad7Html" and
		// "GettingTrackInfo".
		if (this.pendingTrackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		out.putString("LastBad7Html", this.lastBadHtml);

		out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is showing;
		// otherwise the stored value is left as it is.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", this.trackInfoTitle);
		out.putString("TrackInfoAlbum", this.trackInfoAlbum);
		out.putString("TrackInfoArtist", this.trackInfoArtist);
		out.putString("TrackInfoYear", this.trackInfoYear);
		out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		out.putString("TrackInfoDescription", this.trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", this.needRefreshAction);

		out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// save current track title
		out.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is retained across a configuration change and cleared again in
		// onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the options menu.
	 * @param menu Menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// set visibility of share action
		if (this.shareActionEnabled) {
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

		// set visibility of refresh action and keep the menu item for the progress indicator
		if (this.needRefreshAction) {
			// The menu item is kept for the progress indicator. A start that was requested before
			// the menu existed runs now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshMenuItem();
			}
		} else {
			// Without the refresh action there is no item to animate, so show and hide only update
			// startProgressWhenReady.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int primaryDarkSwatch) {
		// -1 means no swatch; the controls keep their background then.
		if (primarySwatch != -1) {
			this.toolbarColor = primarySwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(primaryDarkSwatch);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//--------------------------------------------------------------------------------------
	//  Private utility methods
	//--------------------------------------------------------------------------------------

	/**
	 * Show the refresh progress indicator, or remember to show it once the menu item exists.
	 */
	private void showRefreshMenuItem() {
		// If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		// shows the indicator once the item is created.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the refresh progress indicator.
	 */
	private void hideRefreshMenuItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Always cleared, so a pending start does not survive a hide that came before the menu
		// existed.
		this.startProgressWhenReady = false;
	}

	/**
	 * Save the list position and playback state.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example an empty list, is stored as 0, so refreshTrackList always
			// scrolls to a valid start.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// getPreferences is private to this activity. The shuffle and repeat modes live in the
			// separately named preferences file instead.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						// The state is stored by enum name and the current index may be -1 when
						// nothing is selected.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Utility method that identifies if the playlist supplied by the audio service matches the playlist we have.
	 *
	 * @return True if the playlist supplied by the audio service matches the playlist we have, else false.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
		return result;
	}

	//--------------------------------------------------------------------------------------
	//  Manage ringtone behavior
	//--------------------------------------------------------------------------------------

	/**
	 * Determine if user has permission to modify Settings.
	 *
	 * @return True if we can write settings, else false.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		// Below Android 6.0 (API 23) the app is always allowed to write settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return (result);
	}

	/**
	 * Indicates whether this device has telephony capabilities or not.
	 *
	 * @return True if has telephony capabilities, else false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns a text string that describes what the user is listening to in the AudioItem instance.
	 *
	 * @param audioItem AudioItem instance to describe.
	 *
	 * @return The "listening to" text for the AudioItem instance.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String messageText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Artist, album and year are added in parentheses, skipping any that are empty.
				// For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)".
				messageText = title;

				if (hasArtist || hasAlbum || hasYear) {
					messageText += " (";

					if (hasArtist) {
						messageText += artist;

						// album and year appear after artist
						if (hasAlbum) {
							messageText += ", " + album;
						}
						if (hasYear) {
							messageText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							messageText += album;

							if (hasYear) {
								messageText += ", " + year;
							}
						} else if (hasYear) {
							messageText += year;
						}
					}

					messageText += ")";
				}

				// URL items get their address appended after a space.
				if (audioItem.isRemote()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += audioItem.uri;
				}
			} else {
				// Without a title the URI alone is used; if that is empty too, the text is empty.
				title = audioItem.uri;
				if ((title != null) && (title.length() > 0)) {
					messageText = audioItem.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to string, even when empty.
		return getString(R.string.listening_to, messageText);
	}

	/**
	 * Explain why we ask for permission to write settings, and open the settings screen if the user agrees.
	 */
	private void describePermissionRequest(String message) {
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Every answer except the positive button, and a cancel, clears the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// reset permission fields
								Audio272161.this.pendingPermissionType = -1;
								Audio272161.this.pendingPermissionIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user can grant WRITE_SETTINGS.
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens that screen for this app.
								settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
								startActivityForResult(settingsIntent, 50);
								break;
							}

							default:
								// reset permission fields
								Audio272161.this.pendingPermissionType = -1;
								Audio272161.this.pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// reset permission fields
						Audio272161.this.pendingPermissionType = -1;
						Audio272161.this.pendingPermissionIndex = -1;
					}
				}
		);
	}

	/**
	 * Request user permission to write settings, describing why we are asking for this permission.
	 *
	 * @param type  request type: 1 = ringtone, 2 = notification, 3 = alarm
	 * @param index index of item for which we're doing this, so we know what to set when user says OK
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		// save current type and index so we can process results of permission request
		this.pendingPermissionType = type;
		this.pendingPermissionIndex = index;

		// The type and index are stored first, so onActivityResult can continue after the settings
		// screen.
		String message = getString(R.string.write_settings_permission_request);
		describePermissionRequest(message);
	}

	/**
	 * Request the WRITE_EXTERNAL_STORAGE permission if necessary, then set the sound of the item.
	 *
	 * @param type  request type: 1 = ringtone, 2 = notification, 3 = alarm
	 * @param index index of item for which we're doing this, so we know what to set when user says OK
	 */
	private void requestStorageAndSetSound(int type, int index) {
		// save current type and index so we can process results of permission request
		this.pendingPermissionType = type;
		this.pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// The request code is the type (1 to 3), which onRequestPermissionsResult maps to a
			// RingtoneManager type.
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (shouldProvideRationale) {
				// Explain to the user why we need the permission and check their desire to grant it.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio272161.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									}

									default: {
										// reset the pending permission fields
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// reset the pending permission fields
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// With the permission already held, the sound is set at once and the pending
				// fields are cleared.
				case 1: {
					setSoundForItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setSoundForItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			// reset the pending permission fields
			this.pendingPermissionType = -1;
			this.pendingPermissionIndex = -1;
		}
	}

	/**
	 * Start the SetRingtoneService to set the sound of the item.
	 *
	 * @param index index of the item
	 * @param type  type of sound: 1 = ringtone, 2 = notification, 4 = alarm
	 */
	private void setSoundForItem(int index, int type) {
		// Only the "mounted" state counts; read-only or removed storage shows the no-storage
		// message.
		boolean hasSDCard = "mounted".equals(Environment.getExternalStorageState());
		if (hasSDCard) {
			if (this.playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams cannot be set as a sound.
					if (item.type.isLiveStream()) {
						// cannot copy live streams to file
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtones need telephony; notification and alarm sounds do not.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a name for the specified sound type.
	 *
	 * @param type type of sound: 1 = ringtone, 2 = notification, 4 = alarm
	 *
	 * @return Name for the specified sound type.
	 */
	private String getSoundTypeName(int type) {
		String result;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types are accepted; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private void applyThemeColors(int themeColor) {
		// -1 means take colors from the toolbar theme; any other value is used as the active color
		// directly.
		if (themeColor == -1) {
			int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
			}
		} else {
			this.activeColor = themeColor;
		}

		// Without a toolbar theme, the inactive color stays equal to the active color.
		this.inactiveColor = this.activeColor;

		int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeID), this.activeColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Now apply to the indicator icons.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	private void showToast(final String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		// One Toast is reused, so quick toggles replace its text instead of stacking messages.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Shows a dialog with the message, using the listeners for its buttons and for cancelling.
	 *
	 * @param message text explaining to the user why we are asking for permission
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// The callers switch on which, so the same listener serves every button it is attached to.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Set track name in UI.
	 *
	 * @param title text to show as title.
	 */
	private void setTrackTitle(String title) {
		// statusText is set even when no view exists yet; onSaveInstanceState keeps it across
		// re-creation.
		this.statusText = title;
		// The view is looked up again after playTrackAt or onStop cleared it.
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Set total track time in UI.
	 *
	 * @param time text to display as total time.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set current time in UI.
	 *
	 * @param time text to display as current time.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Gives "audio_event".
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Refresh the onscreen playlist based on changes to the underlying playlist.
	 */
	private void refreshTrackList() {
		if (this.playlistView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (this.playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272161);
				this.playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Scrolls back to the position stored by savePlaybackPosition, with 0 as the default.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// start playing if the service is idle or paused on another playlist
			if (this.pendingRefresh && (this.playlist != null) && (this.audioService != null)) {

				boolean serviceMatchesPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// The pending start plays the first track only if the service is stopped, or
				// paused on another playlist; the flag clears either way.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceMatchesPlaylist)) {
					playTrackAt(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	/**
	 * Return the saved repeat mode, else the one of the playlist or audio service.
	 *
	 * @return The repeat mode. Returns OFF if neither audio service nor playlist exists.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// use saved state if available
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Stored by enum name with OFF as the default. valueOf never returns null, so the
			// fallbacks run only without a preferences object.
			String savedMode = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedMode);
		}

		// otherwise use playlist or audio service
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Return the saved shuffle mode, else the one of the playlist or audio service.
	 *
	 * @return The shuffle mode. Returns SEQUENTIAL if neither audio service nor playlist exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// use saved state if available
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Stored by enum name under "PLAYLIST_MODE", with SEQUENTIAL as the default.
			String savedMode = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		// otherwise use playlist or audio service
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Ask the playlist manager to expand the playlist and save it afterwards.
	 */
	private void expandPlaylist() {

		// run the playlist manager service to expand the playlist
		Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272161_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272161/playlist_755302_544913_272161";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		// The manager's current playlist is replaced before EXPAND is sent; the receivers read it
		// back through getCurrentPlaylist.
		Audio272161_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272161_track_files);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272161_track_titles);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272161_track_descriptions);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272161_track_types);

		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272161_playlist.json");
		// Same file name as load and save, so the expanded list is what the next load reads.
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// show the refresh indicator
		showRefreshMenuItem();
	}

	/**
	 * Loads playlist from local storage file.
	 *
	 * @param maxAgeMillis Maximum age of the file.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.LOAD", null, this, Audio272161_PlaylistManager.class);
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272161_playlist.json");
		// The age limit is passed to the manager as a millisecond count.
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Ask the playlist manager to save the current playlist to local storage.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.SAVE", null, this, Audio272161_PlaylistManager.class);
		saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272161_playlist.json");
		// The manager saves its current playlist, so this one is set as current before SAVE is
		// sent.
		Audio272161_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// show the pause button only while our playlist is playing
		boolean hidePlayButton = isPlaying && isPlaylistPlaying();

		// Exactly one of play and pause is visible; pause shows only while this playlist is
		// playing.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (hidePlayButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (hidePlayButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// Looked up on every call, because onStop cleared it.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum is the duration, so progress values are positions in the same
					// unit.
					seekBar.setMax(audioService.getDuration());

					if (this.trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// A position of -1 means unknown and shows as 0:00.
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second refresh only while playing; progressUpdater
						// reschedules itself.
						seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Seeking reaches the player only while this playlist is playing, but
							// the time text always follows the thumb.
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// Disabled while the service is unbound or playing another playlist.
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					// The refresh repeats every 1000 ms while playing and stops once playback
					// stops or seekBar is cleared.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
}
