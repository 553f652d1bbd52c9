/*
 * Drives a music player screen: it loads or builds a playlist, shows it in a list, and sends play,
 * pause, stop, seek and skip requests to a bound AudioService, while that service's broadcasts
 * update the transport controls. A playlist manager service loads, expands and saves the playlist
 * as a JSON file and reports back through broadcasts. The activity then syncs each new playlist
 * with whatever the service is already playing. A second bound cache service keeps per-track
 * download records, and a background task reconciles those records with the disk and the player.
 * Services are bound and receivers registered in onStart and released in onStop, so code that
 * reads audioService or audioCacheService has to cope with null between those points.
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
 * Implements the adapter's click and context-menu callbacks, so tapping a row plays that track and
 * a long press builds the per-track menu; View.OnClickListener serves the transport buttons wired
 * up in onCreate.
 */
public class Audio272145 extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean isFirstLaunch = true;

    /**
     * Shared by all instances; in this class only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow at the storage-permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids of the two managed dialogs: onCreateDialog builds them and onPrepareDialog fills them in
     * or starts work each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; the item id of each entry carries the playlist position. The three
     * sound ids also serve as permission request codes, which onRequestPermissionsResult maps back
     * to a RingtoneManager type.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Cache-related group ids, dispatched in onContextItemSelected with the same scheme where the
     * item id is the row position.
     */
    private static final int CACHE_MENU_IMMEDIATE_DOWNLOAD = 11;
    private static final int CACHE_MENU_IMMEDIATE_DOWNLOAD_BACKGROUND = 12;
    private static final int CACHE_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CACHE_MENU_PLAY = 14;
    private static final int CACHE_MENU_PLAY_FROM_WEB_STREAM = 15;
    private static final int CACHE_MENU_PAUSE_PLAYBACK = 16;
    private static final int CACHE_MENU_STOP_PLAYBACK = 17;
    private static final int CACHE_MENU_REWIND_PLAYBACK_AND_PROGRESS = 18;
    private static final int CACHE_MENU_DELETE = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; REFRESH_PENDING_KEY
	 * carries refreshPending.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String REFRESH_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Last vibrant swatch colour, applied as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Text last written to the track title view. It is saved across recreation and compared with
	 * the no-track string to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * showingTrackInfo is true from when the result dialog is shown until OK or cancel closes it;
	 * gettingTrackInfoItem is the item whose metadata is being fetched, or null.
	 */
	boolean showingTrackInfo;
	AudioItem gettingTrackInfoItem;
	/**
	 * volatile makes a write on one thread visible to reads on others; holds the uri of the last
	 * live stream whose status page produced no metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Texts of the track-info dialog, set by setTrackInfo and saved with the instance state so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Running metadata task, kept so that cancelling the progress dialog, or onDestroy, can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager;
	 * it selects the load and expand path over building the playlist directly from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next setupTrackList or player connection that finds a playlist starts track 0;
	 * onCreate clears it on every creation.
	 */
	private boolean pendingRefresh;

	/**
	 * Set while the activity hands over a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	protected LinearLayoutManager layoutManager;

    protected RecyclerView trackList;

    /**
     * The refresh action, whose expanded action view serves as a busy indicator. refreshPending
     * records a start request made before the menu exists, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
	private boolean refreshPending;

	/**
	 * Whether the refresh action stays in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;

    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's copy, this can be
     * the very object the service plays.
     */
    private Playlist playlist;
    private CacheSession cacheIndex;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when the player connection is made; null before that and again after onDestroy.
     */
    private AudioService audioService;

	private AudioCacheService audioCacheService;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and the share fallbacks pass it
	 * to getAppName.
	 */
	int defaultColor = -1;

	/**
	 * Colour for the transport buttons and the time and title texts; applyColors replaces the
	 * initial value.
	 */
	private int accentColor = -536870913;

	/**
	 * Colour for the shuffle and repeat indicators in their off state, derived from the accent in
	 * applyColors.
	 */
	private int iconColor = -536870913;

	/**
	 * Prevents a second bindService call while a bind is still in flight; onStop resets it after
	 * unbinding.
	 */
	private boolean serviceBindingStarted = false;

	/**
	 * Ringtone action and playlist position waiting for a permission answer; -1 means none. They
	 * are reset once the flow finishes or is declined.
	 */
	private int pendingRequestCode = -1;

	private int pendingRequestItem = -1;

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

	private boolean serviceBound = false;
	private boolean cacheServiceBound;

	/**
	 * Feature switches: they decide which context-menu entries are added and whether their actions
	 * run, and the last one decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled 		= true;
	private boolean notificationMenuEnabled 	= true;
	private boolean alarmMenuEnabled 			= true;
	private boolean shareMenuEnabled 			= true;
	private boolean shareActionEnabled 			= true;

	/**
	 * Phase of the blinking current-time view, flipped on every blinker tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Handler() binds to the creating thread's looper, which is the main thread for an activity,
	 * so posted runnables run there; track-info results use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int screenRotation = -1;

	/**
	 * Builds the title, then artist, album and year in brackets joined by commas, then the uri for
	 * remote items, and formats the result through the listening_to string. For example, title
	 * "Song", artist "A", no album and year "1999" give an inner text of "Song (A, 1999)". An item
	 * with no title falls back to its uri. A null item, or one with neither title nor uri, yields
	 * an empty inner text that is still formatted.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";

		if (item != null) {

			if (item.title != null && item.title.length() > 0) {

                String title = item.title;
                boolean haveArtist = (item.artist != null && item.artist.length() > 0);
                boolean haveAlbum = (item.album != null && item.album.length() > 0);
                boolean haveYear = (item.year != null && item.year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {

					nowPlayingText = title + " (";

					if (haveArtist) {
                        nowPlayingText += item.artist;
						if (haveAlbum) {
                            nowPlayingText += ", " + item.album;
						}
						if (haveYear) {
                            nowPlayingText += ", " + item.year;
						}
					}
					else if (haveAlbum) {
                        nowPlayingText += item.album;
						if (haveYear) {
                            nowPlayingText += ", " + item.year;
						}
					}
					else if (haveYear) {
                        nowPlayingText += item.year;
					}

					nowPlayingText += ")";

				}
				else {
					nowPlayingText += title;
				}

				// Remote items get their uri appended after a space, so shared text carries the
				// stream address.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText += item.uri;
			}
			else {
				nowPlayingText = "";
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the action and position, then either acts at once if write-external-storage is
	 * already granted or asks for it. In the second case onRequestPermissionsResult finishes the
	 * work using the recorded values. When the system reports that a rationale is due, a confirm
	 * dialog comes first, and only its OK leads to the system request.
	 */
	private void requestStoragePermissionThenSave(int requestCode, int item) {

		pendingRequestCode = requestCode;
		pendingRequestItem = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {

                                    // The request code is the menu id, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Audio272145.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
								case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                                }
								default: {
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                                }
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
						}
					}
				);
			}
			else {

				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else {

			// Permission already held: dispatch immediately and clear the pending pair, because no
			// callback will come.
			switch (requestCode) {
				case MENU_RINGTONE 			: setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);				break;
				case MENU_NOTIFICATION_SOUND: setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION); 		break;
				case MENU_ALARM_SOUND 		: setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);				break;
				default 					: break;
            }

			pendingRequestCode = -1;
			pendingRequestItem = -1;
        }
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, passing maxAgeMilliseconds as
	 * the age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.LOAD", null, this, Audio272145_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272145" + "_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the dialog texts from the item and the fetched metadata, judging emptiness by
	 * reference to TrackMetadata.empty(). With metadata, the title is the item title, a blank
	 * line, then the song title, e.g. "Radio" + "\n\n" + "Now on air". The status block lists
	 * online state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * always cleared, so onPrepareDialog hides those rows; the description always comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata result) {

		if (result != null && result != TrackMetadata.empty()) {

			String newLine = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			String shoutcastStatus;
			// Any non-zero online value counts as online.
			if (result.online != 0) {
				shoutcastStatus = getString(R.string.metadata_status_online);
			}
			else {
				shoutcastStatus = getString(R.string.metadata_status_offline);
			}

			String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

			trackInfoShoutcast =
				shoutcastStatus + newLine +
				currentListeners + newLine +
				peakListeners + newLine +
				maxListeners + newLine +
				bitrate;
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

	/**
	 * Clears the task state at once, then posts the switch of dialogs to the handler, so a
	 * callback on any thread leaves the UI work to the handler's thread. The posted code removes
	 * the progress dialog, fills the texts, resets the scroll to the top and shows the result
	 * dialog, whose onPrepareDialog fills its views.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackMetadata result) {

		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, result);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			};
			handler.post(runnable);
		}
	}

	// Shows what the item itself knows when its file could not be read
	private class TrackInfoFailedRunnable implements Runnable {

		private final AudioItem trackInfoItem;

		TrackInfoFailedRunnable(AudioItem item) {
			trackInfoItem = item;
		}

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			setTrackInfo(trackInfoItem, TrackMetadata.empty());
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Removes the progress dialog when it is prepared with no item to fetch; because it is posted,
	 * the removal runs after preparation has returned.
	 */
	private class ClearTrackInfoRunnable implements Runnable {

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/**
	 * False for null and for the uri that last produced no metadata, so that stream shows only the
	 * item's own data instead of fetching again.
	 */
	private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Receives the result of the live-stream status-page fetch, records which uri came back empty
	 * and shows the result dialog.
	 */
	private class HtmlTrackInfoCallback implements HtmlFetchTask.LoadCallback {

		private final AudioItem trackInfoItem;

		HtmlTrackInfoCallback(AudioItem item) {
			trackInfoItem = item;
		}

		@Override
		public void onLoaded(TrackMetadata result) {

			// Anything other than a TrackMetadata counts as empty. Emptiness is a reference check
			// against TrackMetadata.empty().
			TrackMetadata trackResult = (result instanceof TrackMetadata) ? (TrackMetadata) result : TrackMetadata.empty();

			// a stream whose status page gave nothing is not asked again
			if (trackResult != TrackMetadata.empty()) {
				lastBadHtml = null;
			}
			else {
				lastBadHtml = trackInfoItem.uri;
			}

			showTrackInfoDialog(trackInfoItem, trackResult);
		}

		@Override
		public void onError(String html, int code) {

			// onLoaded follows with TrackMetadata.empty(), which shows the dialog.
			lastBadHtml = trackInfoItem.uri;
		}

	}

	/**
	 * SHUFFLE tints the current drawable with the accent colour; SEQUENTIAL resets the drawable
	 * and tints it with iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and then to the service's playlist. The service's
	 * copy is reshuffled only when there is no activity playlist or hasSameOrder reports that it
	 * differs. The mode name is stored under PLAYLIST_MODE, where getShuffleMode reads it, so the
	 * choice outlives this activity; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
	 * with the accent tint. OFF uses the plain drawable in iconColor, so OFF and ALL_TRACKS differ
	 * only by colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, redraws the icon and stores the
	 * name under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its button argument; cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service's playlist is this one. The buttons are looked up lazily because they come from the
	 * stub inflated in onCreate.
	 */
	private void updatePlayPauseVisibility(boolean playing) {

		boolean showPause;
		if (playing && isPlayingPlaylist()) {
		 	showPause = true;
		}
		else {
		 	showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

	}

	/**
	 * On connect, the activity adopts the service's playlist object when it is the same playlist,
	 * so both share the current index and order. If the service has no playlist or an empty one,
	 * it is given ours. A non-empty, different playlist is left as it is. Each handover resets
	 * startIndex to 0 and turns auto-play off.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// ServiceBinder gives access to the service through serviceReference, read once here.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

			serviceBound = true;

			refreshSeekBar();

			// The other states start the time display blinking; a paused service stops it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					if (playlist.isSameAs(servicePlaylist)) {

						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the adopted object so the list follows the
						// service's current index.
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh) {
					// A refresh requested before the service was available starts track 0 now.
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			refreshControlIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}

	};

	/**
	 * Points the cache service at this screen's cache file, then starts CacheSyncTask. owner must
	 * be set before execute because doInBackground reads the activity only through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.requestCacheFile("Audio272145" + "_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio272145.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheIndex = null;
		}

	};

	/**
	 * Each tick flips the current-time view between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself one
	 * second later while the service is playing, so the loop ends on its own when playback stops.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null && seekBar != null) {

				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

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

	/**
	 * Reflects the service's broadcasts in the controls, and ignores every one of them while the
	 * service plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");

				// Playing and Preparing show pause and start the blink; Stopped resets progress
				// and shows play; Paused shows play and stops the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {

					case Playing:
						refreshSeekBar();
						updatePlayPauseVisibility(true);
						startBlink();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						startBlink();
						// After a stop the title is blanked, except when it already shows the
						// no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						stopBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
            }

            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
			}
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

				// An empty text means no track. A real text that arrives while stopped is blanked
				// unless the title already says no track, which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}

            else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {

			}
            else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {

            	String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, override its modes with the stored ones, sync it with the service and rebuild the
	 * list. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		    String action = intent.getAction();

		    String status;

		    if ("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			    // Computed before playlist is replaced, so it compares the service with the
			    // playlist shown until now.
			    boolean playingSamePlaylist = (audioService != null &&
				    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio272145_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {

                    playlist = savedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    setupTrackList();
                    refreshControlIcons();

					savePlaylist();

                    // If the service was playing the previous copy, it now plays the newly loaded
                    // one from index 0.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

					refreshSeekBar();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							stopBlink();
						}
					}

                }
            }
			else if ("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the playlist is built from the resource arrays instead.
				expandPlaylist();
			}
            else if ("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingSamePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio272145_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					setupTrackList();
					refreshControlIcons();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the busy indicator started by expandPlaylist, even when no playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.ERROR".equals(action)) {

                status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Of the error statuses, only an expansion failure ends the refresh indicator.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
	 * True only when the cache service is bound, the uri is non-empty and the file mapped to it
	 * exists on disk.
	 */
	private boolean hasCacheFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Carries the current track over from the service's playlist into a newly loaded one
	private void syncWithService(Playlist newPlaylist) {

		// Nothing happens without a bound service and a new playlist.
		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.prepare();

				// Compares against the playlist field, i.e. the one shown until now. When the
				// service plays something other than that and it is the same playlist as the new
				// one, the current track carries over: the service's index if it still points at
				// the service's current item, otherwise a lookup of that item in the new list,
				// first by item and then by uri.
				if (!servicePlaylist.isEqualTo(playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service plays an unrelated playlist, so it is left alone and not
						// given newPlaylist.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index not found in the new list (-1) leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, which then receives this one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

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
	 * -1 asks for the accent to come from the toolbar theme's primary colour; any other value is
	 * used as given. iconColor becomes the theme's secondary colour for that accent, or the accent
	 * itself when there is no toolbar_theme. Transport buttons and time and title texts take the
	 * accent; shuffle and repeat take iconColor until their update methods retint them.
	 */
	private void applyColors(int color) {

		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = color;
		}

		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Validates before handing the work to SetRingtoneService: external storage must be mounted,
	 * the playlist and position valid, the item not a live stream, and a ringtone needs phone
	 * service. Each failure shows a long toast naming the reason. The item, the playlist folder
	 * and the RingtoneManager type travel as extras.
	 */
	private void setRingtoneFromItem(int position, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor. Then, when the adapter has an item at that position and the
	 * service exists, gives the service the playlist and sends a play intent carrying the index.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached view makes refreshSeekBar look it up again and set the title
			// from the service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same play intent is used for binding and the connection
			// callback refreshes the controls; otherwise the seek bar is refreshed right away.
			if (!serviceBound) {
				serviceBindingStarted = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		return eventName.toLowerCase()+"_event";
	}

    /**
     * Maps a RingtoneManager type to its label for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {

        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeLabel;
    }

	/**
	 * statusText is recorded even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers with the manager a playlist built from the expander's key, modes and class name,
	 * then asks the manager service to fill it from the four track resource arrays and save the
	 * result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * indicator runs until then.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272145_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio272145" + "/playlist_755302_544913_272145";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio272145_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272145_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272145_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272145_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272145_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272145" + "_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaybackState.
	 */
	private void setupTrackList() {

		if (trackList != null) {

			if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272145));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {

				int firstVisibleItem = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist, so a paused track of this playlist is not restarted.
			if (pendingRefresh && playlist != null && audioService != null) {

				boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}

		}

	}

	/**
	 * Reads the name saved by setRepeatMode from the shared AudioActivity preferences, with OFF
	 * when nothing has been stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Reads the name saved by setShuffleMode, with SEQUENTIAL when nothing has been stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Redraws both indicators from the stored modes rather than from the playlist.
	 */
	private void refreshControlIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Saves the first completely visible row, plus the playlist's playback state and current
	 * index, to this activity's own preferences; setupTrackList reads listIndex back. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, e.g. an empty list; row 0 is stored instead.
			if (lastVisibleIndex == -1) {
				lastVisibleIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {

				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {

					editor.putInt("listIndex", lastVisibleIndex);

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
	 * True when the service's playlist is the same playlist as ours by isSameAs, whether or not it
	 * is playing; most controls check this before acting on the service.
	 */
	private boolean isPlayingPlaylist() {
        return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check, so the answer is true; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {

		boolean canWrite;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;
		}

		else {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Starts the blinker and forces the view visible.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service counts as having phone service; a phone type of NONE, as on
	 * devices without a radio, counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony != null) {
			return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Expands the refresh action view as a busy indicator, or records the request in
	 * refreshPending until onCreateOptionsMenu supplies the item.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Zeroes the bar and the time text after a stop.
	 */
	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again, because onStop clears it. While the service plays our
	 * playlist the bar is enabled: its max becomes the duration, position and times are copied (-1
	 * shows 0:00), the title is set if its view was cleared, and the one-second updater starts if
	 * playing. Otherwise the bar is disabled.
	 */
	private void refreshSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// fromUser filters out the updater's own setProgress calls, which would
						// otherwise seek the player every second.
						if (fromUser && audioService != null) {

							if (isPlayingPlaylist()) {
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

				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
        }
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.SAVE", null,this, Audio272145_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272145" + "_playlist.json");
		Audio272145_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist position, as set by
	 * onCreateContextMenu. The sound actions first check the system-settings permission and go
	 * through the write-settings screen when it is missing. Position -1 and unknown groups go to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		int position = item.getItemId();

		if (position != -1) {

			switch (item.getGroupId()) {

				case MENU_RINGTONE: {

					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSave(MENU_RINGTONE, position);
						}
						else {
							requestWriteSettingsThenSave(MENU_RINGTONE, position);
						}
					}
					break;
				}
				case MENU_NOTIFICATION_SOUND: {

					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSave(MENU_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsThenSave(MENU_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case MENU_ALARM_SOUND: {

					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSave(MENU_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsThenSave(MENU_ALARM_SOUND, position);
						}
					}
					break;
				}
				case MENU_SHARE: {

					if (shareMenuEnabled) {

						Intent intent = null;

						// Without a playlist or an item, a toast appears instead of the share
						// sheet.
						if (playlist != null) {

							AudioItem selectedItem = playlist.getItem(position);

							if (selectedItem != null) {

								String text = buildNowPlayingText(selectedItem);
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
					}
				}
				break;
				case MENU_TRACK_INFO: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only the progress dialog is shown here; its onPrepareDialog starts
							// the actual fetch.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CACHE_MENU_IMMEDIATE_DOWNLOAD: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. The bound service is
						// called directly; otherwise an intent starts the cache service with the
						// same uri. The third argument and the AUTOPLAY extra are true here and
						// false in the background variant below.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CACHE_MENU_IMMEDIATE_DOWNLOAD_BACKGROUND: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case CACHE_MENU_CANCEL_DOWNLOAD: {

					// Needs a bound cache service; unlike download and delete, there is no intent
					// fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Both play variants go through playTrackAt.
				case CACHE_MENU_PLAY: {

					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case CACHE_MENU_PLAY_FROM_WEB_STREAM: {

					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}
				case CACHE_MENU_PAUSE_PLAYBACK: {

					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track.
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case CACHE_MENU_STOP_PLAYBACK: {

					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// Rewind resets the row's stored cache progress to 0, and also seeks the player to
				// 0 when the row is the track now playing; the list is redrawn only if one of
				// these happened.
				case CACHE_MENU_REWIND_PLAYBACK_AND_PROGRESS: {

					if (audioService != null && playlist != null) {

						boolean setProgress = false;
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

						if (isSamePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							setProgress = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							setProgress = true;
						}
						if (setProgress) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Removes the cached file through the bound service, or through an intent to the
				// cache service when it is not bound.
				case CACHE_MENU_DELETE: {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * A tap plays the row; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its action as group id and the row position as item id, which
	 * onContextItemSelected unpacks. Track info is offered only when the item exists, and the
	 * ringtone entry only on devices with phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {

				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request codes are the menu ids from requestStoragePermissionThenSave; a grant runs the
	 * recorded position with the matching ringtone type. The pending pair is cleared afterwards in
	 * every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
            }
			case MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            }
			case MENU_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
            }
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
            }

		}

		pendingRequestCode = -1;
		pendingRequestItem = -1;

	}

	/**
	 * First step of the chain when system settings cannot be written. OK opens this app's
	 * write-settings screen for a result, and onActivityResult resumes with the storage step; any
	 * other answer drops the pending request.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int item) {

		pendingRequestCode = requestCode;
		pendingRequestItem = item;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
  							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRequestItem = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestItem = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
			}
		);
	}

	/**
	 * On return from the write-settings screen, the flow continues only if the permission is now
	 * held and a request is still pending.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {

			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRequestItem != -1) {
					requestStoragePermissionThenSave(pendingRequestCode, pendingRequestItem);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Background pass over the playlist that reconciles the cache service's per-uri records with
	 * the disk and with the player. It reads owner's fields from the worker thread and returns
	 * whether any record changed, which triggers a list redraw. The loops check isCancelled so
	 * that onStop can end the pass early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio272145 owner;

		@Override
		protected Boolean doInBackground(Object... params) {

			boolean indexDirty = false;

			if (owner.playlist != null && owner.audioCacheService != null) {

				// With caching enabled, a record keeps its downloaded flag only while its file
				// exists; with caching disabled, every downloaded flag is cleared.
				final boolean removeUncachedOnRefresh = CacheSettings.isCacheEnabled();
				final boolean playQueued = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {

					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

					AudioItem audioItem;
					if (isSamePlaylist) {
						audioItem = owner.audioService.getCurrentItem();
					}
					else {
						// With another playlist playing, rows are matched against
						// AudioItem.empty() instead of the service's current item.
						audioItem = AudioItem.empty();
					}

					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isPlayingAudioItem = item.matches(audioItem);

						if (owner.audioCacheService.contains(uri)) {

							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.downloaded && !(removeUncachedOnRefresh && owner.hasCacheFile(uri))) {
								owner.audioCacheService.setDownloaded(uri, false);
								indexDirty = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// With auto-download on, queued records start a background download.
							if (playQueued && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri, false, false);
								}
							}

							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
								(!isSamePlaylist || !isPlayingAudioItem)) {

								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								indexDirty = true;
							}
						}

						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (isSamePlaylist && isPlayingAudioItem) {

							if (owner.audioService.isPlaying()) {

								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									indexDirty = true;
								}
								else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									indexDirty = true;
								}
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								indexDirty = true;
							}
						}
					}
				}

				else {
					// Without a player, only the downloaded flags are reconciled.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (owner.audioCacheService.contains(uri)
							&& owner.audioCacheService.getItem(uri).downloaded
							&& !(removeUncachedOnRefresh && owner.hasCacheFile(uri))) {
							owner.audioCacheService.setDownloaded(uri, false);
							indexDirty = true;
						}
					}
				}
			}

			return indexDirty;

		}

		@Override
		protected void onPostExecute(Boolean indexDirty) {
			// onPostExecute runs on the UI thread; it redraws only when something changed and the
			// task was not cancelled.
			if (!isCancelled() && indexDirty.booleanValue() && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * The shuffle items report themselves as unhandled, so super sees them too, and the repeat
	 * items do the same when there is no playlist; the result is handled or whatever super
	 * returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {

				// Saves the scroll position first, so setupTrackList can restore it once the
				// expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			// Prefers the service's now-playing text (unless it is the no-track text) plus the uri
			// of a remote current item. Without a service track, the text is built from the
			// playlist's current item. As a last resort it is the listening_to text with the app
			// name.
			case R.id.share: {

				String text = "";

				if (audioService != null && audioService.hasTrack()) {

					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {

						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null) {

						if (selectedItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}

							text += selectedItem.uri;
						}
					}
				}

				else {

					if (playlist != null && playlist.getCurrentIndex() != -1) {

						AudioItem selectedItem = playlist.getCurrentItem();

						text = buildNowPlayingText(selectedItem);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop: {

				if (audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * For the result dialog, each section (artist, album, year, stream status, description) is
	 * shown with its heading and divider only when its text is non-empty. For the progress dialog,
	 * it starts the metadata task suited to the item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {

			// trackInfoView is set by onCreateDialog, which runs before the first prepare.
			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0) {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0) {

					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {

						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

			}
		}

		else if (dialogId == DIALOG_GETTING_TRACK_INFO) {

			// Live streams query their status page unless that uri last gave nothing, assets are
			// opened from the playlist folder, and other items are read as streams.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {

						gettingTrackInfoItem = item;

						HtmlTrackInfoCallback callback = new HtmlTrackInfoCallback(item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}

					else {
						showTrackInfoDialog(item, TrackMetadata.empty());
					}
				}

				else {

					gettingTrackInfoItem = item;

					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

					if (item.isAsset()) {

						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder/uri, or just the uri when the folder is
							// null or empty; e.g. folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoFailedRunnable(item));
							}
						}
					}
					else {

						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}

				}
			}
			else if (handler != null) {
				handler.post(new ClearTrackInfoRunnable());
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem submenuItem = submenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {

				int repeatModeId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS		: repeatModeId = R.id.repeat_mode_all;		break;
					case ONE_TRACK		: repeatModeId = R.id.repeat_mode_single;	break;
					case OFF			: repeatModeId = R.id.repeat_mode_off;		break;
					default				: repeatModeId = R.id.repeat_mode_off;		break;
				}
				MenuItem submenuItem = submenu.findItem(repeatModeId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves scroll and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For expandable playlists, returning to the screen re-expands when the manager's last status
	 * is EXPANDED, or reloads a saved file younger than 86400000 ms (24 hours) when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio272145_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info dialog state, including the scroll offset read from the live view,
	 * plus the refresh flags, expandability and the title text; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);

	}

	/**
	 * Binds the player, guarded by serviceBindingStarted, and the cache service, registers the
	 * three receivers unless already registered, then refreshes the seek bar, which stays disabled
	 * until the player connection arrives.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindingStarted covers the time until onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceBindingStarted) {

			serviceBindingStarted = true;

			Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			IntentFilter audioServiceIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter playlistIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		refreshSeekBar();

	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops cached views so they are looked up again later.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Audio272145_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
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
	 * -1 means no vibrant colour and leaves the controls' background unchanged. The accent is
	 * always reapplied, and applyColors treats -1 as a request for the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int accent) {

		if (vibrant != -1) {
			toolbarColor = vibrant;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(accent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272145_activity_title);
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Inflates the controls stub, wires up the buttons and the list, restores saved dialog and
	 * refresh state, then obtains a playlist. An expandable playlist is loaded from file, any
	 * other is built directly from resources, and while the manager is already loading or
	 * expanding the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272145_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
            playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}

		// Restored track-info state lets onPrepareDialog rebuild a dialog that was open before
		// recreation.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		pendingRefresh = false;
		if (!Audio272145_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio272145_track_types, R.array.Audio272145_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// a saved playlist of any age will do while track info is being restored
				long maxAgeMillis = ((showingTrackInfo || gettingTrackInfoItem != null) ? 0 : 86400000L);
				loadPlaylistFromFile(maxAgeMillis);

			}
			else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio272145" + "/playlist_755302_544913_272145";

				Playlist.PlaylistExpander items = expander.fromResources(
					this,
					R.array.Audio272145_track_files,
					R.array.Audio272145_track_titles,
					R.array.Audio272145_track_descriptions,
					R.array.Audio272145_track_types
				);

				items.source = Playlist.PlaylistSource.AUTOMATIC;
				items.shuffleMode = getShuffleMode();
				items.repeatMode = getRepeatMode();
				items.className = getClass().getName();

				playlist = items.build();

				setupTrackList();

			}

		}
		else {

			// Without saved state, expandability is recomputed; with it, the restored value
			// stands.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio272145_track_types,
					R.array.Audio272145_track_files);
			}

			// Resumes the busy indicator for an expansion that is already running.
			if (Audio272145_PlaylistManager.isExpanding(this)) {

				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// Initial colours come from the theme; onToolbarSwatchReady may replace them later.
		applyColors(-1);

	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog, and closing
	 * it by OK or cancel clears showingTrackInfo so it is not restored. Cancelling the progress
	 * dialog cancels the running task and removes the dialog, so the next request builds a fresh
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog;

		switch (dialogId) {

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setIcon(0)
					.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
						}
					}
				)
				.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items according to their flags; when refresh stays, a
	 * start request held in refreshPending is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {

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
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels an unfinished metadata task and stops the blinker; audioService is dropped.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

    /**
     * Transport buttons. Play gives the service this playlist and plays its current index (0
     * without a playlist). Prev and next go to the service when it plays our playlist; otherwise
     * they only move the playlist cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
        	int id = v.getId();
        	if (id == R.id.play) {

                if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
                }

            }
            else if (id == R.id.pause) {
                if (audioService != null) {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop) {

                if (audioService != null) {

                	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}

				else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

            else if (id == R.id.next) {

                if (isPlayingPlaylist()) {

                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }

				else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }

            else if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            }

            else if (id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
					default:
						break;
				}
            }
		}
    }
}
