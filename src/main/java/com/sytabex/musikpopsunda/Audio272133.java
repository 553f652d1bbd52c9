/*
 * Shows a track list with playback controls and drives a bound AudioService through intents and
 * direct calls, while a second bound AudioCacheService holds per-track download and play states
 * that CacheSyncTask reconciles. The playlist is built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio272133_PlaylistManager, whose results come back as
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes that; both service fields stay null until their first connection.
 * Shuffle and repeat modes live in shared preferences, and the track info dialog survives
 * recreation through saved instance state.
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
import android.content.res.Resources;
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

public class Audio272133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the two managed dialogs; showDialog with one of them leads to onCreateDialog once
	 * and to onPrepareDialog on every show, which is where the info fetch starts.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context menu group ids: onContextItemSelected switches on the group id and reads the track
	 * index from the item id, so each menu entry carries both.
	 */
	private static final int ITEM_TRACK_INFO = 6;
	private static final int ITEM_RINGTONE = 1;
	private static final int ITEM_NOTIFICATION_SOUND = 2;
	private static final int ITEM_ALARM_SOUND = 3;
	private static final int ITEM_SHARE = 4;
	/**
	 * CACHE_FILENAME is handed to the cache service when it connects; PLAYLIST_FILENAME names the
	 * file the playlist manager loads, saves and expands into.
	 */
	private static final String CACHE_FILENAME = "Audio272133_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio272133_playlist.json";
	/**
	 * Key set on every PlaylistExpander built here, for the resource-built list and the expansion
	 * request alike.
	 */
	private static final String PLAYLIST_KEY =
			"Audio272133/playlist_755302_544913_272133";
	/**
	 * The three save codes do three jobs: the value kept in pendingPermissionRequest, the runtime
	 * permission request code, and the selector in requestStorageAndSet. REQUEST_WRITE_SETTINGS
	 * only marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_SAVE_RINGTONE = 1;
	private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SAVE_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Further group ids for playback, download and cache actions; onContextItemSelected handles
	 * each of them alongside the ones above.
	 */
	private static final int ITEM_MARK_POSITION_ZERO = 18;
	private static final int ITEM_STOP = 17;
	private static final int ITEM_PAUSE = 16;
	private static final int ITEM_PLAY_EXTERNAL = 15;
	private static final int ITEM_PLAY_INTERNAL = 14;
	private static final int ITEM_CANCEL_STREAMING = 13;
	private static final int ITEM_DOWNLOAD_ONLY = 12;
	private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_DELETE_DOWNLOAD = 19;

	// Saved instance state keys
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Static, so one helper serves every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Set when the player service connects and cleared only in onDestroy; it is null until the
	 * first connection, so every use checks it.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; until then download and delete requests go out as
	 * intents that start the service instead.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;
	private CacheSession cacheLoader;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;

	protected RecyclerView recyclerView;

	/**
	 * -1 marks a color not yet resolved; onCreate fills it from AppUtils, and the share paths pass
	 * it to AppUtils.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string by AudioServiceReceiver before it clears the title.
	 */
	private String statusText;
	/**
	 * Request id and track index held while a permission dialog or the settings screen is open,
	 * since the answer arrives in a later callback. -1 in either means nothing is pending; every
	 * path that ends the request resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * These three flags are saved in onSaveInstanceState; onCreate restores them so a recreated
	 * screen keeps its refresh item and spinner state.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls; inactiveColor starts equal, and both are recomputed by
	 * applyToolbarColors from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = activeColor;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding; serviceBindRequested is
	 * set before bindService so onStart and playTrackAt don't bind twice while a connection is
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private boolean retainingInstance;
	/**
	 * When true, the next refreshAdapter or player connection starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingSeekRefresh;
	/**
	 * These flags gate both building the context menu and acting on its entries, so a disabled
	 * action is ignored even if its group id arrives.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The text of the track info dialog. showTrackInfo and the track info callbacks fill these,
	 * onPrepareDialog shows each non-empty one, and they are saved and restored so the dialog can
	 * be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched, non-null while the progress dialog waits; saved as a
	 * Parcelable so the fetch can resume after recreation.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the HtmlFetchTask error callback and compared with item uris in hasNewTrackHtml;
	 * volatile makes a write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
	 * fetch fallbacks use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * On connection, takes the service from the binder and reconciles playlists. If the service
	 * already holds a non-empty playlist that is the same as ours, its instance replaces ours so
	 * both share one index and state; if it holds none or an empty one, ours is handed over. A
	 * service playing some other list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service keeps the elapsed time steady by stopping the blink.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (Audio272133.this.blinkTimer != null)
					Audio272133.this.blinkTimer.stop();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist current = audioService.getPlaylist();

				if ((current != null) && (current.size() != 0))
				{
					if (playlist.isSameAs(current))
					{
						playlist = current;

						// Both branches reset startIndex and turn autoplay off, so handing over
						// the list doesn't start playback by itself.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(current);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A deferred start requested before the service was bound runs now, once.
				if (pendingSeekRefresh)
				{
					playTrackAt(0);
					pendingSeekRefresh = false;
				}
			}

			// Indicators follow the stored modes, not the service's, since preferences are where
			// the modes are kept.
			updateShuffleIndicator(readPlaylistMode());
			updateRepeatIndicator(readRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag drops; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connection, tells the service which cache file to use and then starts a fresh
	 * CacheSyncTask, which reads the playlist and both services from this activity's fields.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCacheFile(CACHE_FILENAME);

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272133.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// cacheService is left as is; cacheServiceBound gates unbinding in onStop.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips currentTimeView's visibility, so the elapsed time blinks while the timer
	 * runs. blinkVisible is read first, then inverted: starting from false the first tick hides
	 * the view and the next shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (Audio272133.this.blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				Audio272133.this.blinkVisible = !Audio272133.this.blinkVisible;
			}
		}
	});

	/**
	 * Pulls the position from the service, updates the seek bar and elapsed time, and reposts
	 * itself one second later only while the service reports playing, so it dies out after a pause
	 * or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Get a text description of the given AudioItem.
	 *
	 * @param item A possibly null instance of AudioItem.
	 * @return A string in the format Listening to X
	 */
	private String describeItem(AudioItem item)
	{
		// Builds the title with whichever of artist, album and year are present in brackets.
		// Example: title Song, artist A, album B and no year give Song (A, B); only album B gives
		// Song (B); no extras give Song. A remote item then gets a space and its uri appended.
		String s = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				s = item.title;

				if (hasArtist || hasAlbum || hasYear)
				{
					s = s + " (";

					if (hasArtist)
					{
						s = s + artist;

						if (hasAlbum)
							s = s + ", " + album;

						if (hasYear)
							s = s + ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							s = s + album;

							if (hasYear)
								s = s + ", " + year;
						}
						else
						{
							if (hasYear)
								s = s + year;
						}
					}

					s = s + ")";
				}

				if (item.isRemote())
				{
					if (s.length() > 0)
						s = s + " ";

					s = s + item.uri;
				}
			}
			else
			{
				// Without a title the uri alone is used; with neither, s stays empty and the
				// result is the listening_to text around an empty string.
				if ((item.uri != null) && (item.uri.length() > 0))
					s = item.uri;
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Records the request and track index first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. With storage permission already granted it sets
	 * the sound at once and clears them; otherwise it shows a rationale or asks directly, and the
	 * outcome arrives in onRequestPermissionsResult.
	 */
	private void requestStorageAndSet(int requestId, int trackIndex)
	{
		pendingPermissionRequest = requestId;
		pendingPermissionType = trackIndex;

		// Ensure we have the permission required to write to external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user and wait for the response
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio272133.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio272133.this.pendingPermissionRequest = -1;
								Audio272133.this.pendingPermissionType = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio272133.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		}
		else
		{
			// Maps the request code to its RingtoneManager type; any other code sets nothing but
			// still clears the pending state.
			switch (requestId)
			{
				case REQUEST_SAVE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SAVE_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SAVE_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing ageMsecs as the
	 * maximum age. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long ageMsecs)
	{
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.LOAD", null, this,
				Audio272133_PlaylistManager.class);

		serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMsecs);

		startService(serviceIntent);
	}

	// The steps TrackInfoCallbackHandler and TrackInfoRunnable take around filling the fields:
	// the task is done, the dialog opens at the top, and no item is pending any more. (The
	// helpers named them hideRefreshItem and refreshAdapter, which this screen already uses for
	// the refresh item and the list.)
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfo()
	{
		gettingTrackInfo = null;
	}

	/**
	 * Clears the task and pending item right away, then posts the dialog work to the handler so it
	 * runs on the main thread whatever thread the fetch callback came from. Artist, album and year
	 * are blanked so onPrepareDialog hides those rows, and the scroll starts at the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata md)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					final String CRLF = System.getProperty("line.separator");

					// md is compared by reference with TrackMetadata.empty(), the value
					// onPrepareDialog passes when it skips the fetch; in that case and for null
					// the stream statistics stay empty.
					if ((md != null) && (md != TrackMetadata.empty()))
					{
						// Example: item title Radio and song title Tune give Radio, two line
						// separators, then Tune.
						if (md.getSongTitle().length() > 0)
							trackInfoTitle = item.title + CRLF + CRLF + md.getSongTitle();
						else
							trackInfoTitle = item.title;

						// One line each: online or offline from md.online being non-zero, then
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// platform line separator.
						trackInfoShoutcast =

								(md.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) +
										CRLF +
										getString(R.string.metadata_current_listeners,
												md.currentListeners, md.uniqueListeners) +
										CRLF +
										getString(R.string.metadata_peak_listeners,
												md.peakListeners) + CRLF +
										getString(R.string.metadata_max_listeners, md.maxListeners) +
										CRLF +
										getString(R.string.metadata_bitrate, md.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its drawable; the other modes also reset the
	 * shuffle icon. A missing button, as when the controls stub did not inflate, is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		Resources r = getResources();
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (btn != null)
		{
			switch (shuffle)
			{
				case SHUFFLE:
				{
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				{
					btn.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					btn.setImageDrawable(r.getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to our playlist and shuffles it when the mode is SHUFFLE, then does the
	 * same to the service's playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist ser = null;

		if (audioService != null)
			ser = audioService.getPlaylist();

		// The service's list is shuffled only when ours is null or not the same as it.
		if (ser != null)
		{
			ser.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist != null ? (ser.isSameAs(playlist) == false) : true))
					ser.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Committed under PLAYLIST_MODE, which readPlaylistMode treats as the source of truth;
		// commit writes synchronously. A null or empty message shows no toast, which the options
		// menu relies on.
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end in activeColor, with the repeat-one and repeat icons; OFF and
	 * anything else use the plain repeat icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		Resources r = getResources();
		PorterDuff.Mode filter = PorterDuff.Mode.SRC_IN;
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv != null)
		{
			int colorAccent;

			switch (repeat)
			{
				case ONE_TRACK:
				{
					iv.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, filter);
					break;
				}

				case ALL_TRACKS:
				{
					iv.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					iv.setColorFilter(colorAccent);
					iv.setColorFilter(activeColor, filter);
					break;
				}

				case OFF:
				{
					iv.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, filter);
					break;
				}

				default:
				{
					iv.setImageDrawable(r.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, filter);
					break;
				}
			}
		}
	}

	/**
	 * Same pattern as setPlaylistMode: updates the service and our playlist, the indicator, then
	 * commits REPEAT_MODE to preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * One listener serves both buttons, so callers branch on which; the cancel listener covers
	 * back presses and outside touches, which neither button sees.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service's playlist is ours; playback of
	 * another list leaves the play button visible. Buttons are looked up on first need and stay
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the uri is set and differs from lastBadHtml; for a uri equal to it,
	 * onPrepareDialog skips the stream fetch and shows the dialog without statistics.
	 */
	private boolean hasNewTrackHtml(String currentUri)
	{
		return (currentUri != null) && (!currentUri.equals(lastBadHtml));
	}

	/**
	 * False with no cache service or an empty uri; otherwise checks the file at the path the cache
	 * service maps the uri to.
	 */
	private boolean cacheFileExists(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Keeps the pending request, then offers the system screen for the write-settings permission.
	 * Its return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
	 * storage check if the permission was granted.
	 */
	private void requestWriteSettings(int requestId, int trackIndex)
	{
		pendingPermissionRequest = requestId;
		pendingPermissionType = trackIndex;

		// Show rationale dialog
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens the settings page for this app rather than
								// the full list.
								intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				},

				// Cancel
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * -1 asks for colors from the toolbar theme; any other value is used directly as the active
	 * color. If the theme attribute does not resolve, activeColor keeps its earlier value. The
	 * inactive color is the theme's secondary color relative to the active one, or equal to it
	 * without a theme; play, pause, prev, next, title and times take the active tint, the two
	 * indicators the inactive one.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		final PorterDuff.Mode filter = PorterDuff.Mode.SRC_IN;
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, filter);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, filter);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, filter);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, filter);
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, filter);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, filter);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and for ringtones a device with telephony. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type; each failed check shows a long toast instead.
	 */
	private void setRingtone(int srcTrackIndex, int targetType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(srcTrackIndex))
					item = playlist.getItem(srcTrackIndex);

				if (item != null)
				{
					Intent intent;

					if (item.type.isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(targetType)),
								Toast.LENGTH_LONG
						).show();
					}
					else
					{
						// Disallow setting device ringtone if not on a phone
						if ((isPhoneIdle() == false) && (targetType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						}
						else
						{
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
									targetType);

							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				// We should never be here
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(targetType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Looks the view up on first use and reuses the cached reference afterwards.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves our playlist's cursor, then takes the row's item from the adapter, so nothing plays
	 * before refreshAdapter has set one. With a service, our playlist is handed over and a play
	 * intent with TRACK_INDEX is sent; trackTitleView is dropped so the next updateSeekBar
	 * rewrites the title.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);

				startService(serviceIntent);

				trackTitleView = null;

				// If not yet bound, binds with the same intent and leaves the seek bar to
				// onServiceConnected; otherwise refreshes it now.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Negative indexes, which carry no row, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272133_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Always returns audio_event: the lower-cased prefix plus _event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's group id names the action and its item id carries trackIndex, which
	 * onContextItemSelected reads back. An invalid index gives an empty menu; a null item still
	 * gets the sound and share entries under a generic title. Ringtone appears only when
	 * isPhoneIdle is true.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled)
			{
				// Disallow setting device ringtone if not on a phone
				if (isPhoneIdle())
					menu.add(ITEM_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(ITEM_NOTIFICATION_SOUND, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ITEM_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
				menu.add(ITEM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Runs after the write-settings screen closes, whatever the user did there, so the permission
	 * is checked again. Granted with a request pending, it moves on to the storage permission;
	 * denied, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// The app has been granted the "write to system settings" permission
				if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
					requestStorageAndSet(pendingPermissionRequest, pendingPermissionType);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and plays its current index, or 0 without a playlist;
	 * pause and stop only send service actions. Prev and next go through the service when it plays
	 * our list, otherwise they just move our playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					int index = (playlist != null ? playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						// We should never be here
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						// We should never be here
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, anything else becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffle = readPlaylistMode();

				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode repeat = readRepeatMode();

				switch (repeat)
				{
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name = null;

		switch (soundType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * The item id is the track index and the group id the action, as set in onCreateContextMenu.
	 * Every group handled in the switch returns true even when its enabled flag is off or nothing
	 * was done; unknown groups and a -1 index go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem = null;
		int trackIndex = item.getItemId();
		Intent intent = null;

		// Handle the case with no selection
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case ITEM_RINGTONE:
			{
				if (ringtoneMenuEnabled == false)
					break;

				// On API 23 and up, writing system settings needs its own permission, asked for
				// first; the storage permission follows in requestStorageAndSet.
				if (canWriteSettings())
				{
					// Proceed if the permission has already been set
					requestStorageAndSet(REQUEST_SAVE_RINGTONE, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_SAVE_RINGTONE, trackIndex);
				}

				break;
			}

			case ITEM_NOTIFICATION_SOUND:
			{
				if (notificationMenuEnabled == false)
					break;

				if (canWriteSettings())
				{
					// Proceed if the permission has already been set
					requestStorageAndSet(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
				}

				break;
			}

			case ITEM_ALARM_SOUND:
			{
				if (alarmMenuEnabled == false)
					break;

				if (canWriteSettings())
				{
					// Proceed if the permission has already been set
					requestStorageAndSet(REQUEST_SAVE_ALARM_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettings(REQUEST_SAVE_ALARM_SOUND, trackIndex);
				}

				break;
			}

			case ITEM_SHARE:
			{
				if (shareMenuEnabled == false)
					break;

				intent = null;
				String extraText = "";

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// describeItem wraps its text in listening_to; the app-name fallback
						// applies only when that text is empty.
						extraText = describeItem(audioItem);

						if (extraText.length() == 0)
							extraText = getString(R.string.listening_to,
									AppUtils.getAppName(this, defaultColor));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, extraText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);

				break;
			}

			case ITEM_TRACK_INFO:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					// Only records the item and opens the progress dialog; onPrepareDialog starts
					// the actual fetch.
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;
			}

			case ITEM_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					// Only cacheable, non-live items are downloaded. With the cache service bound
					// it is called directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY
					// true for download-and-play and false for download-only.
					if ((audioItem != null) && (audioItem.isCacheable()) &&
							(audioItem.type.isLiveStream() == false))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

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

			case ITEM_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if ((audioItem != null) && (audioItem.isCacheable()) &&
							(audioItem.type.isLiveStream() == false))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				break;
			}

			case ITEM_CANCEL_STREAMING:
			{
				if ((playlist != null) && (cacheService != null))
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}

				break;
			}

			case ITEM_PLAY_INTERNAL:
			{
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case ITEM_PLAY_EXTERNAL:
			{
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case ITEM_PAUSE:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only on the row that is the current track of the
					// service's playlist, and only when that playlist is ours; other rows are
					// ignored.
					boolean shouldMark = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex));

					if (shouldMark)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			case ITEM_STOP:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean shouldMark = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex));

					if (shouldMark)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			case ITEM_MARK_POSITION_ZERO:
			{
				// For the current track the service seeks to 0 and the cached progress is reset;
				// for any other row only the cached progress is reset, which needs the cache
				// service. The list redraws when either happened.
				boolean markedZero = false;

				if ((audioService != null) && (playlist != null))
				{
					boolean shouldMark = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex));

					if (shouldMark)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);

						markedZero = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							markedZero = true;
						}
					}

					if (markedZero)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case ITEM_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						// Deletes through the bound service if present, or through a DELETE intent
						// that starts it.
						if (cacheService != null)
						{
							cacheService.deleteCacheFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Inflates the controls, wires each button to onClick, restores the track info and menu state,
	 * then obtains a playlist in one of three ways: wait for a load already running, ask the
	 * manager to load an expandable one, or build it from resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272133_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		// No null check: the layout must provide the recycler, and later code uses recyclerView
		// freely.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = AppUtils.getDefaultColor(this);

		// True if a track info dialog is being restored
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// A pending fetch or an open info dialog counts as pending, which later sets the
			// load's maximum age to 0.
			trackInfoPending = (gettingTrackInfo != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		pendingSeekRefresh = false;

		// A load already in flight is not repeated; on a fresh start expandability is computed
		// here, and the spinner shows if the manager is expanding.
		if (Audio272133_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272133_track_types,
						R.array.Audio272133_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio272133_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272133_track_types,
					R.array.Audio272133_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted, unless
				// a track info dialog is being restored, when 0 is passed.
				loadPlaylist((showingTrackInfo == false) && (trackInfoPending == false) ?
						86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.key = PLAYLIST_KEY;
				expander = expander.fromResources(this, R.array.Audio272133_track_files,
						R.array.Audio272133_track_titles, R.array.Audio272133_track_descriptions,
						R.array.Audio272133_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = readPlaylistMode();
				expander.repeatMode = readRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The track info dialog keeps its view in trackInfoView, and both ways of closing it clear
	 * showingTrackInfo so it isn't restored. Cancelling the progress dialog cancels the running
	 * fetch and removes the dialog, so the next show builds it fresh.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder.setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				dialog = pd;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * The share item is forced onto the toolbar when visible and removed otherwise. The refresh
	 * item is kept only when needRefreshAction; if showRefreshItem was called before the menu
	 * existed, startProgressWhenReady makes it expand now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels an unfinished info fetch and stops the blink timer; audioService is dropped here,
	 * not in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Checks are independent ifs, so each id is tested in turn. Shuffle items leave handled false
	 * and also reach the superclass; the repeat items need a playlist to count as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		int id = item.getItemId();
		Intent intent;

		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (id == R.id.refresh)
		{
			// Saves scroll and playback state before the list is replaced by the expansion.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(intent);
			}

			handled = true;
		}

		if (id == R.id.share)
		{
			String extraText = "";
			String title;
			AudioItem currentItem;

			// Prefers the service's now-playing text, skipped when it is the no_track string, plus
			// the uri of a remote current item; otherwise describes our playlist's current item.
			// An empty result falls back to the app name.
			if ((audioService != null) && audioService.hasTrack())
			{
				title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0) &&
						(title.equals(getString(R.string.no_track)) == false))
					extraText = getString(R.string.listening_to, title);

				currentItem = audioService.getCurrentItem();

				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (extraText.length() > 0)
							extraText += " ";

						extraText += currentItem.uri;
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
						extraText = describeItem(playlist.getCurrentItem());
				}
			}

			if (extraText.length() == 0)
				extraText = getString(R.string.listening_to,
						AppUtils.getAppName(this, defaultColor));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(intent);

			handled = true;
		}

		if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}

		if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		if (id == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		if (id == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs on every show of a managed dialog. For track info it fills the view from the fields;
	 * for the progress dialog it starts the fetch that ends in showTrackInfo or one of the
	 * fallback runnables.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo == true)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (tv != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each section below follows the same rule: heading, divider and text are
					// shown only when the field is non-empty, otherwise all three are hidden.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the position of the scroll view
							final ScrollView scroll =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scroll != null)
							{
								// Posted so the restored offset is applied after the text has been
								// laid out.
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			if (gettingTrackInfo != null)
			{
				final AudioItem item = gettingTrackInfo;

				// Live streams go through HtmlFetchTask only for a uri not equal to lastBadHtml;
				// otherwise the dialog opens at once with the empty metadata.
				if (item.type.isLiveStream())
				{
					if (hasNewTrackHtml(item.uri))
					{
						gettingTrackInfo = item;

						HtmlFetchTask.LoadCallback callback =
								new HtmlFetchTask.LoadCallback()
								{
									@Override
									public void onLoaded(TrackMetadata md)
									{
										showTrackInfo(item, md);
									}

									@Override
									public void onError(String html, int code)
									{
										// Only codes -3 and -1 keep the html in lastBadHtml.
										if ((code == -3) || (code == -1))
											lastBadHtml = html;
									}
								};

						// Kept in trackInfoTask so cancelling the progress dialog or onDestroy can
						// cancel it.
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;

					TrackInfoCallback callback = new TrackInfoCallbackHandler(this, item);

					// Other items are read for tags: assets through a file descriptor, anything
					// else by uri; both tasks report to TrackInfoCallbackHandler.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

						trackInfoTask = task;

						try
						{
							String trackUri = item.uri;
							String trackFolder = (playlist != null) ? playlist.folder : null;

							// Example: folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3". A null or empty folder uses the uri as it is.
							// So does a playlist that is still loading.
							if ((trackFolder != null) && (!"".equals(trackFolder)))
								trackUri = trackFolder + "/" + item.uri;

							AssetFileDescriptor afd = getAssets().openFd(trackUri);

							task.execute(afd);
						}
						catch (IOException e)
						{
							// An asset that can't be opened ends the fetch here, and
							// TrackInfoRunnable is posted to the handler instead.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);

						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending item: TrackInfoFailedRunnable is posted instead of a fetch.
				if (handler != null)
				{
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		int itemId;
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				shuffle = readPlaylistMode();

				// Select an item based of the shuffle mode
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;

				item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				repeat = readRepeatMode();

				switch (repeat)
				{
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}

					// We should never be here
					default:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
				}


				item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Granted requests set the sound for the stored track index; whatever the code or answer, the
	 * pending pair is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SAVE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SAVE_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			case REQUEST_SAVE_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Only expandable playlists react: EXPANDED status expands again, SAVED reloads with the
	 * one-day age limit, other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio272133_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the first fully visible row, 0 when none, as listIndex, which refreshAdapter reads to
	 * restore the scroll; with a playlist, also its playback state name and current index.
	 * getPreferences keeps these private to this activity.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (curIndex == -1)
				curIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", curIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks that a configuration change is retaining the instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog is showing; otherwise no
	 * value is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);

		outState.putString(LAST_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo == true)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service once, guarded by serviceBindRequested, and the cache service, then
	 * registers the three receivers that onStop unregisters. updateSeekBar runs at once with
	 * whatever audioService holds.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this,
						AudioService.class);

				intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then tears down what onStart
	 * set up. Cached title and seek bar views are dropped so they are looked up again, and the
	 * refresh spinner collapses.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ((playlistExpandable) && (!Audio272133_PlaylistManager.isSaving(this)))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A color of -1 leaves the controls background as is; the text color goes to
	 * applyToolbarColors, where -1 again means the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service's playlist is the same as ours; play state, seeking, prev, next
	 * and the broadcast receiver use it to decide whether the service is playing this screen's
	 * list.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no separate runtime check, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean writePermissionGranted = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if we have write settings permission
			writePermissionGranted = Settings.System.canWrite(this);

			return writePermissionGranted;
		}
		else
		{
			writePermissionGranted = true;
		}

		return writePermissionGranted;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE, so devices
	 * without telephony return false.
	 */
	private boolean isPhoneIdle()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up afresh and enables it only while the service plays our list. With a
	 * track it takes the duration as maximum, sets the position and both times, where -1 shows
	 * 0:00, and starts progressUpdater if playing. The change listener is set on each call; only
	 * user drags seek, and only on our list.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built without resources but carrying key, source, modes
	 * and class name, then sends the four resource ids and the filename with SAVE_AFTER_EXPANDING
	 * set. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast; the spinner shows
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio272133_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.key = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = readPlaylistMode();
		expander.repeatMode = readRepeatMode();
		expander.className = getClass().getName();

		Audio272133_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272133_track_files);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272133_track_titles);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272133_track_descriptions);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272133_track_types);

		serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the stored listIndex. A pending start plays track 0 when the service is stopped, or paused
	 * on a different playlist.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter =
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio272133);

				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int scrollPos;

			if (prefs != null)
			{
				scrollPos = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(scrollPos);
			}

			if (pendingSeekRefresh && (playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || ((audioService.isPaused()) && (!isSamePlaylist)))
					playTrackAt(0);

				pendingSeekRefresh = false;
			}
		}
	}

	/**
	 * The stored preference comes first, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist and service
	 * fallbacks run only when the preferences object is null.
	 */
	private Playlist.RepeatMode readRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}

		return repeat;
	}

	/**
	 * Same as readRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readPlaylistMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * The playlist goes through setCurrentPlaylist rather than the intent, and is set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.SAVE", null, this,
				Audio272133_PlaylistManager.class);

		serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio272133_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	// Copies the current position and state of the service's playlist into the given one
	// and hands it to the service
	private void syncWithService(Playlist newPlaylist)
	{
		// Both callers assign newPlaylist to playlist first, so isEqualTo compares the service's
		// list with the new one. A service playing an unrelated list returns untouched. Otherwise
		// the service's index is kept if its item there is the current one; if not, the current
		// item is searched in the new list, first by item then by uri. Example: the service points
		// at index 3, but the playing item sits at 5 in the new list, so 5 is set.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentPos = servicePlaylist.getCurrentIndex();

					if ((currentPos == -1) || (!AudioItem.areSame(
							servicePlaylist.getItem(currentPos),
							audioService.getCurrentItem())))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							currentPos = newPlaylist.indexOf(current);

							if (currentPos == -1)
								currentPos = newPlaylist.indexOf(current.uri);
						}
						else
						{
							currentPos = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentPos))
						newPlaylist.setCurrentIndex(currentPos);
				}

				// Playback state is copied even when the lists are equal, and a service without a
				// playlist simply receives the new one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the playlist and the player off the
	 * main thread, reading the activity's fields directly. It returns whether any record changed,
	 * and onPostExecute redraws the list only then and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio272133 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] unused)
		{
			String uri;
			AudioItem item;
			boolean isSourcePlaylist;
			boolean isCurrentSongPlaying;
			CacheItem.CacheState state;
			CacheItem cacheItem;
			int trackCount;
			int i;
			boolean somethingChanged = false;
			boolean keepAllDownloads;
			boolean keepEntireFiles;
			AudioItem current = null;

			// Nothing is done until both the playlist and the cache service exist.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				keepAllDownloads = CacheSettings.isCacheEnabled();
				keepEntireFiles = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// current is the service's item only when it plays our list; otherwise
					// AudioItem.empty() is what items are matched against.
					isSourcePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					if (isSourcePlaylist)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					trackCount = activity.playlist.size();

					for (i = 0; (i < trackCount) && (isCancelled() == false); i++)
					{
						item = activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;

							isCurrentSongPlaying = item.matches(current);

							if (activity.cacheService.contains(uri))
							{
								cacheItem = activity.cacheService.getItem(uri);

								// Clear the downloaded flag when the cached file is not kept
								if ((cacheItem.downloaded) &&
										!((keepAllDownloads) && (activity.cacheFileExists(uri))))
								{
									activity.cacheService.setDownloaded(uri, false);
									somethingChanged = true;
								}

								state = cacheItem.state;

								// With auto-download on, queued cacheable non-live tracks start
								// downloading; otherwise a track left marked playing or streaming
								// is set STOPPED unless it is the service's current item on our
								// list.
								if ((keepEntireFiles) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isCacheable()) && (item.type.isLiveStream() == false))
										activity.cacheService.download(item.uri, false, false);
								}
								else
								{
									if ((state == CacheItem.CacheState.PLAYING) ||
											(state == CacheItem.CacheState.STREAMING))
									{
										if (!isSourcePlaylist || !isCurrentSongPlaying)
										{
											activity.cacheService.setStatus(uri,
													CacheItem.CacheState.STOPPED);
											somethingChanged = true;
										}
									}
								}
							}

							// The current item then takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if ((isSourcePlaylist) && (isCurrentSongPlaying))
							{
								if ((activity.audioService.isPlaying()))
								{
									if (((activity.audioService.isStreaming())))
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										somethingChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										somethingChanged = true;
									}
								}
								else if ((activity.audioService.isPaused()))
								{
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded flags are checked.
					trackCount = activity.playlist.size();

					for (i = 0; (i < trackCount) && (isCancelled() == false); i++)
					{
						item = activity.playlist.getItem(i);

						if (item != null)
						{
							uri = item.uri;

							if ((activity.cacheService.contains(uri)) &&
									(activity.cacheService.getItem(uri).downloaded) &&
									!((keepAllDownloads) && (activity.cacheFileExists(uri))))
							{
								activity.cacheService.setDownloaded(uri, false);
								somethingChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onPostExecute(Object booleanResult)
		{
			if (isCancelled() == false)
			{
				Boolean somethingChanged = (Boolean)booleanResult;

				if (somethingChanged)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the SetRingtoneService result and error broadcasts registered in onStart; neither
	 * action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			Playlist loadedPlaylist;
			boolean pushToService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the loaded list is pushed only if the
				// service has no playlist or is playing the one this screen showed.
				pushToService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist)))
					pushToService = false;

				repeatMode = readRepeatMode();
				shuffleMode = readPlaylistMode();

				loadedPlaylist = Audio272133_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Stored modes override whatever the loaded file held, and the list is saved
					// back with them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(readPlaylistMode());
					updateRepeatIndicator(readRepeatMode());
					savePlaylist();

					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ((audioService != null) && (isPlayingPlaylist()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (Audio272133.this.blinkTimer != null)
							Audio272133.this.blinkTimer.stop();
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved playlist could be loaded, so it is built by expanding.
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				pushToService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().isSameAs(playlist)))
					pushToService = false;

				repeatMode = readRepeatMode();
				shuffleMode = readPlaylistMode();

				loadedPlaylist = Audio272133_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(readPlaylistMode());
					updateRepeatIndicator(readRepeatMode());

					if (pushToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The expand request already asked the manager to save, so there is no
				// savePlaylist here; the spinner is collapsed.
				hideRefreshItem();
			}
			else if ("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
						"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for an unknown status; only ERROR_EXPANDING changes the
					// screen, by collapsing the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays a list other than ours.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingPlaylist() == false)
				return;

			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state. Stopped resets the time, shows
				// play, starts the blinking and clears a title other than the no_track text;
				// Playing refreshes the seek bar; Paused stops blinking; Preparing shows the
				// now-playing text and resets the time.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (Audio272133.this.blinkTimer != null)
						{
							if (Audio272133.this.currentTimeView != null)
							{
								Audio272133.this.blinkTimer.start();

								Audio272133.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if ((Audio272133.this.statusText != null) &&
								(! Audio272133.this.statusText.equals(
								Audio272133.this.getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (Audio272133.this.blinkTimer != null)
						{
							if (Audio272133.this.currentTimeView != null)
							{
								Audio272133.this.blinkTimer.start();

								Audio272133.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (Audio272133.this.blinkTimer != null)
							Audio272133.this.blinkTimer.stop();

						break;
					}

					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (Audio272133.this.blinkTimer != null)
						{
							if (Audio272133.this.currentTimeView != null)
							{
								Audio272133.this.blinkTimer.start();

								Audio272133.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					}
				}

				// Rows are redrawn after any state change so their per-track state updates.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string; while stopped, any other text is
				// blanked unless the current title is the no_track string.
				if ((message == null) || (message.length() == 0))
				{
					message = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if ((Audio272133.this.statusText != null) &&
								(! Audio272133.this.statusText.equals(
								Audio272133.this.getString(R.string.no_track))))
						{
							message = "";
						}
					}
				}

				setTrackTitle(message);
			}
			else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Records the text in statusText first, so it is saved and compared even when the view is
	 * missing.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
}
