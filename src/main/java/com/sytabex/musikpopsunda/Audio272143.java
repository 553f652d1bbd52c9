/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloaded copies, mirroring the service in the seek bar, time
 * labels, title and play/pause buttons. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable reports true, requested from Audio272143_PlaylistManager through
 * LOAD, EXPAND and SAVE intents, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters, so bindings and
 * receivers exist only between those calls. Shuffle and repeat modes are kept in a shared
 * preferences file and pushed to both the activity's playlist and the service's. Context-menu
 * actions set sounds after settings and storage permission checks, share track text, manage cache
 * downloads and fetch track metadata for a two-step dialog.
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

public class Audio272143 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Member variables
	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it, with the "material"
	 * key, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle; it is saved as "StatusText", restored in
	 * onCreate, and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy; binding is asynchronous, so the
	 * code checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Read from a background thread by CacheSyncTask through its activity reference.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A new task is started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once by onCreateDialog(2) and reused: onPrepareDialog(2) fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved as "TrackInfoScrollY" and applied one
	 * event-loop turn after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the track-info dialog's content; a null or empty one hides its heading,
	 * divider and text in onPrepareDialog(2).
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; saved under "GettingTrackInfo" so a recreated
	 * activity still has it when dialog 3 is prepared again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved to and restored from the "LastBad7Html" key; isNewHtml compares a live stream's uri
	 * with it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be expanded; it decides whether
	 * onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point that has both a playlist and a service (onServiceConnected or
	 * refreshPlaylistView) starts track 0 and clears it.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed because
	 * needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshAction request made before the menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * True from showDialog(2) until its OK button or cancel; it also picks the max age used to
	 * load the playlist in onCreate and gates the scroll-offset save.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen; after onServiceConnected it may be the very object the service
	 * plays.
	 */
	private Playlist playlist;
	private CacheSession cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks it as not yet read; onCreate fills it once and the share paths pass it to
	 * AppUtils.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * With pendingItemPosition it carries a sound request (1 ringtone, 2 notification, 3 alarm)
	 * across the confirm dialog, the write-settings screen and the permission prompt; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both are replaced by applyThemeColors; activeColor tints the transport controls and labels,
	 * inactiveColor the shuffle and repeat indicators when they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound = false;	// true if bound to AudioService
	private boolean serviceBinding = false;	// true if a bind call is already in progress.
											//    guards against binding more than once.
	// Features
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so Runnables posted to it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
		{
			// The binder must be a ServiceBinder; the service object comes from its
			// serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// First seek-bar update now that position and duration can be read from the service.
			updateSeekBar();

			// A service that is already paused stops the blink so the time label stays visible and
			// still.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.stop();
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's list at
					// start index 0 with autoplay off, so connecting never starts playback by
					// itself.
					if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// When the service already holds the same list, the activity adopts the
						// service's object so both share current index and playback state, and the
						// adapter is pointed at it too; a different list in the service is left
						// untouched.
						if (playlist.isSameAs(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(audioServicePlaylist);
						}
					}

					// A refresh requested before the service connected is carried out here by
					// playing the first track.
					if (pendingPlaylistRefresh)
					{
						playTrack(0);
						pendingPlaylistRefresh = false;
					}
				}
			}

			// The indicators follow the modes getShuffleMode and getRepeatMode read from
			// preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			// serviceBinding is left set; onStop resets both flags.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The cache file is requested by name before the sync task starts, so the task works
			// against that file's item states.
			cacheService.requestCacheFile("Audio272143_cache.dat");
			// A fresh task per connection checks every playlist item against the cache in the
			// background and redraws the list if anything changed.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272143.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			cacheBound = false;
			// cacheLoader is dropped together with the connection.
			cacheLoader = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Ticks that arrive before the label has been looked up do nothing.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Example: starting with blinkVisible false, the first tick hides the label and
				// sets true, the second shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so pausing or
			// stopping ends the loop; onStop nulling seekBar ends it too.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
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
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	// Private methods
	private String formatNowPlaying(final AudioItem track)
	{
		// Builds share text for a track: the title, then the non-empty artist, album and year in
		// parentheses, then the uri for remote items, all passed through the listening_to string.
		// For title "Song", artist "Band", empty album and year "1999" the inner text is "Song
		// (Band, 1999)". Without a title the raw uri is used, and a null track or empty uri gives
		// an empty inner text.
		String nowPlaying;

		if (track != null)
		{
			final String trackTitle = track.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))    // use metadata from file
			{
				String groupTitle = track.artist;
				String albumTitle = track.album;
				String yearTitle = track.year;

				final boolean hasGroupTitle = (groupTitle != null)
						&& (groupTitle.length() > 0);
				final boolean hasAlbumTitle = (albumTitle != null)
						&& (albumTitle.length() > 0);
				final boolean hasYearTitle = (yearTitle != null)
						&& (yearTitle.length() > 0);

				nowPlaying = trackTitle;

				if (hasGroupTitle || hasAlbumTitle || hasYearTitle)
				{
					// The first present field opens the parentheses and each later one follows ",
					// ", so a track with only an album gives "Song (Album)".
					nowPlaying += " (";
					if (hasGroupTitle)
					{
						nowPlaying += groupTitle;
						if (hasAlbumTitle)
							nowPlaying += ", " + albumTitle;
						if (hasYearTitle)
							nowPlaying += ", " + yearTitle;
					}
					else if (hasAlbumTitle)
					{
						nowPlaying += albumTitle;
						if (hasYearTitle)
							nowPlaying += ", " + yearTitle;
					}
					else if (hasYearTitle)
						nowPlaying += yearTitle;

					nowPlaying += ")";
				}

				// Remote items get a space and their uri appended, so the shared text includes
				// where the track is streamed from.
				if (track.isRemote())
				{
					nowPlaying += (nowPlaying.length() > 0) ? " " : "";
					nowPlaying += track.uri;
				}
			}
			else // use raw filename
			{
				// Tracks without a title fall back to their uri; the metadata fields are then
				// ignored.
				final String filename = track.uri;
				if ((filename != null) && (filename.length() > 0))
					nowPlaying = track.uri;
				else
					nowPlaying = "";
			}
		}
		else
			nowPlaying = "";

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Checks the permission for writing to external storage, and prompts
	 * the user to allow it if needed.
	 *
	 * @param requestCode The request code
	 * @param position The position of the item in the playlist
	 */
	private void checkPermissionAndSetSound(final int requestCode, final int position)
	{
		// Code and position are stored before any prompt, because the permission result and the
		// settings screen come back through separate callbacks that read them.
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		// Check if the storage permission is already available
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user first sees a confirm
			// dialog and the request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))    // permission is not granted, should we display a UI rationale?
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() // clicked OK
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								switch (id)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code doubles as the permission request code,
										// so onRequestPermissionsResult maps 1, 2 and 3 back to
										// the sound type.
										ActivityCompat.requestPermissions(Audio272143.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any button other than OK drops the pending request.
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() // clicked Cancel
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemPosition = -1;
							}
						});
			}
			else // No explanation needed, request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
		}
		else// Permission has already been granted
		{
			// With the permission already held the sound is set at once; the codes match the
			// context-menu group ids 1, 2 and 3, and any other code does nothing.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	private void loadPlaylist(final long maxAgeMilliseconds)
	{
		// Starts Audio272143_PlaylistManager with the LOAD action, the JSON file name and a
		// maximum age; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
		// NOT_LOADED falls back to expandPlaylist.
		final Intent playlistManagerIntent = new Intent("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.LOAD",
				null,
				this,
				Audio272143_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272143_playlist.json");
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistManagerIntent);
	}

	// The steps Audio272143$17 and $18 take around filling the fields: the task is done, the
	// dialog opens at the top, and no item is pending any more.
	void resetTrackInfo()
	{
		// Only drops the reference to the task; it does not cancel it.
		trackInfoTask = null;
	}

	void updateTrackInfoViews()
	{
		// Only rewinds the stored offset, so onPrepareDialog(2) scrolls the description back to
		// the top.
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		// Only forgets the pending item, so onSaveInstanceState no longer stores it under
		// "GettingTrackInfo".
		pendingTrackItem = null;
	}

	/**
	 * Displays metadata in a popup window.
	 * @param track The item that was tapped.
	 * @param gotTrackMetadata The metadata that was retrieved, or null if there was an error.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata gotTrackMetadata)
	{
		// Both are cleared at once, so a later cancel of dialog 3 finds no task to cancel and a
		// state save stores no pending item.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			// The dialog work is posted to handler, which belongs to the activity's thread, so
			// this method may be called from a task's callback.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);	// remove "Getting info..." dialog

					final TrackMetadata trackMetadata = gotTrackMetadata;
					// Only a non-null result that is not the shared empty instance (compared by
					// identity) fills in stream details; otherwise only the title is set and the
					// stream section is emptied.
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty()))
					{
						final String eol = System.getProperty("line.separator");

						String trackTitle = trackMetadata.getSongTitle();
						// With a song title the dialog title stacks item title, a blank line and
						// the song, for example "Radio" + eol + eol + "Song"; an empty song title
						// leaves the item title alone.
						if (trackTitle.length() > 0)
							trackInfoTitle = track.title + eol + eol + trackMetadata.getSongTitle();
						else
							trackInfoTitle = track.title;

						// Any non-zero online value reads as online.
						final String status  = (trackMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						final String current = getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
						final String peak    = getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
						final String max     = getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
						final String bitrate = getString(R.string.metadata_bitrate, trackMetadata.bitrate);

						// Five lines in a fixed order: status, current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast = status      + eol +
								current     + eol +
								peak        + eol +
								max         + eol +
								bitrate;
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied on this path, so those sections stay
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog(2), which copies these fields into
					// the dialog's views.
					showDialog(2);

					isNewHtml(track.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		// SHUFFLE only recolors the button and keeps its current drawable; the other modes reset
		// the shuffle icon and dim it.
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's list gets the same mode, but is shuffled only when its order differs from
		// the activity's list or the activity has none, so a list already matching the freshly
		// shuffled one is not reshuffled.
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					(((playlist != null) && (!audioServicePlaylist.hasSameOrder(playlist))) ||
							 (playlist == null)))
			{
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persisted under PLAYLIST_MODE so getShuffleMode returns it after a restart; commit
		// writes synchronously.
		final SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; indicator taps pass a message.
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			// ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in
			// activeColor, OFF and other modes in inactiveColor.
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
	{
		// The mode goes to the service, to the activity's playlist and to preferences under
		// REPEAT_MODE, where getRepeatMode reads it back.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		final SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void showConfirmDialog(final String messageText, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by button id; the cancel
		// listener covers back presses and taps outside.
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only while the service plays this screen's playlist; when another
		// list is playing, this screen keeps showing play.
		final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if the cache service has a cached file for the given uri.
	 */
	private boolean hasCachedFile(final String uri)
	{
		// True only with a bound cache service, a non-empty uri and an existing file at the path
		// the service gives for that uri.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Returns true if the html is different from the last bad html.
	 *
	 * @param htmlCode The HTML code to check
	 */
	private boolean isNewHtml(final String htmlCode)
	{
		// Null counts as not new; while lastBadHtml is null, every non-null value counts as new.
		boolean isNew = (htmlCode != null) && (!htmlCode.equals(lastBadHtml));
		return isNew;
	}

	private void showWriteSettingsPermission(final int requestCode, final int position)
	{
		// Stored first because the answer returns through onActivityResult with request code 50,
		// which re-enters checkPermissionAndSetSound with these values.
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() // clicked OK
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens the write-settings page for this
								// application.
								intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() // clicked Cancel
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. If the service holds a list that is not
		// equal to the activity's playlist, it must at least be the same list as newPlaylist,
		// otherwise the method returns and the service keeps its own. A service with no list takes
		// newPlaylist directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's current index is kept while it still points at the service's
					// current item; otherwise that item is searched for in the new list, first as
					// an item, then by uri, giving -1 when not found or when nothing is current.
					int position = audioServicePlaylist.getCurrentIndex();
					if ((position == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						final AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							position = newPlaylist.indexOf(trackItem);
							if (position == -1)
								position = newPlaylist.indexOf(trackItem.uri);
						}
						else
							position = -1;
					}
					// A result of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The new list takes the service's playback state, so it reports the state the
				// service is in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is created on first use and reused, with only its text changed between
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(final int newToolbarColor)
	{
		// -1 means no swatch color: the active color is then the primary color of the
		// toolbar_theme attribute, and stays unchanged when that attribute resolves to 0.
		if (newToolbarColor == -1)
		{
			final int accentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (accentResId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentResId));
			}
		}
		else
			activeColor = newToolbarColor;

		// The inactive color starts equal to the active one and becomes the theme's secondary
		// color when the toolbar theme resolves.
		inactiveColor = activeColor;
		final int accentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (accentResId != 0)
		{
			final Context accentColor = ThemeUtils.getThemedContext(this, accentResId);
			inactiveColor = ThemeUtils.getSecondaryColor(accentColor, activeColor);
		}

		// Transport buttons, title and time labels take the active color; shuffle and repeat start
		// in the inactive color until their update methods recolor them.
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		final TextView trackTimeView = (TextView)findViewById(R.id.time_current);
		if (trackTimeView != null)
		{
			trackTimeView.setTextColor(activeColor);
		}

		final ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets an item in the playlist as a ringtone.
	 *
	 * @param position The position of the item in the playlist
	 * @param type The ringtone type (ringtone, notification, alarm)
	 */
	private void setAsRingtone(final int position, final int type)
	{
		// Check if external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// Live streams are refused for every sound type, and the ringtone type is
					// refused on devices that hasPhoneHardware rejects; each refusal shows a long
					// toast naming the type through getRingtoneTypeName.
					if (item.type.isLiveStream())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its outcome comes back as a broadcast to
						// SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void playTrack(final int trackIndex)
	{
		// The index is set before the intent is built, so the list handed to the service already
		// points at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// With no adapter or no item at that position nothing is sent to the service.
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			// Start index 0 and autoplay off; the TRACK_INDEX extra alone selects which track the
			// play action starts.
			audioService.setPlaylist(playlist);	// make sure we have the most recent playlist
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					Audio272143.this,
					audioService.getClass());
			playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// With titleView null, the next updateSeekBar fills the title from the service's
			// now-playing text.
			titleView = null;	// reset the title text view until service responds

			// Without a binding the same intent is used to bind, and onServiceConnected then
			// updates the seek bar; when bound, the update happens here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String buildEventName()
	{
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		String eventName = "Audio";
		return (eventName.toLowerCase() + "_event");
	}

	private String getRingtoneTypeName(int type)
	{
		String typeName;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, so callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		switch (type)
		{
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

	private void setTrackTitle(String title)
	{
		// The text is kept even when the view is missing, so it can still be saved and restored.
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void expandPlaylist()
	{
		// Set up the intent to execute in as a service and call it
		final Intent playlistManagerIntent = new Intent("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio272143_PlaylistManager.class);

		// Hand the manager a playlist with the current settings to expand
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The expander carries the list key, the saved modes and this class name; its built list
		// reaches the manager through a static setter before the service starts, while the
		// resource array ids travel as extras.
		playlistExpander.key = "Audio272143/playlist_755302_544913_272143";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();

		Audio272143_PlaylistManager.setPlaylist(playlistExpander.build());

		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272143_track_files);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272143_track_titles);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272143_track_descriptions);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272143_track_types);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272143_playlist.json");
		// Asks the manager to save after expanding, to the same JSON file name that loadPlaylist
		// and savePlaylist use.
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		// Shows progress on the refresh item now, or defers it until the menu exists.
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// The first call creates the adapter with this activity as item-click and context-menu
			// listener; later calls only swap in the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272143);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Scrolls back to the row savePlaylistState stored, or 0 when none was stored.
				final int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (pendingPlaylistRefresh && (playlist != null) && (audioService != null))
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
				// A pending refresh starts track 0 only if the service is stopped, or paused on a
				// different list; a playing service, or one paused on this list, is left alone,
				// and the flag is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		// The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a name
		// matching no constant, and the fallback chain below runs only when getSharedPreferences
		// returns null.
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		// Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Save the list position and the state of the playlist.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION);
			// refreshPlaylistView scrolls back to it.
			int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			lastListIndex = (lastListIndex != RecyclerView.NO_POSITION) ? lastListIndex : 0;

			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", lastListIndex);
					// Playback state and current index are stored only when a playlist exists;
					// commit writes synchronously.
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

	private boolean isPlayingCurrentPlaylist()
	{
		// False without a service or a playlist; otherwise the playlist's isSameAs decides.
		boolean isPlayingCurrentPlaylist = (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());

		return isPlayingCurrentPlaylist;
	}

	private boolean canWriteSettings()
	{
		// If we're Marshmallow or higher, then ask for user to authorize WRITE_SETTINGS
		boolean canWrite;

		// From Android 6.0 (M), changing system sound settings needs a user grant that
		// Settings.System.canWrite reports; earlier versions are always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

	/**
	 * Returns true if the device reports a phone type (i.e. it's a phone),
	 * or if the telephony service is not available.
	 */
	private boolean hasPhoneHardware()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware, so only a device reporting
		// PHONE_TYPE_NONE is treated as having none.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows the progress; with no menu yet the
		// request waits in startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag also cancels a deferred request, so a later menu creation does not
		// show progress.
		startProgressWhenReady = false;
	}

	/**
	 * Update the seek bar after play, resume have been pressed.
	 */
	private void updateSeekBar()
	{
		// Looked up again on each call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Enabled only while the service plays this screen's playlist; otherwise it is
			// disabled and its listener is left as it was.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The max is the track duration, so progress values and drag positions use the
					// same units as getPosition.
					seekBar.setMax(audioService.getDuration());

					// The title is fetched from the service only when titleView is null, as after
					// playTrack or onStop.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					final int position = audioService.getPosition();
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

					// A duration of -1 shows 0:00 as the total.
					final int size = audioService.getDuration();
					if (size != -1)
					{
						setTotalTimeText(TimeFormatter.format(size));
					}
					else
						setTotalTimeText("0:00");

					// Starts the 1000 ms progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);                  // repost this runnable after one second
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this list is the one playing; the
						// time label follows the drag either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	private void savePlaylist()
	{
		final Intent playlistManagerIntent = new Intent("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.SAVE",
				null,
				this,
				Audio272143_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272143_playlist.json");
		// The list is handed to the manager through a static setter before the SAVE intent starts
		// it.
		Audio272143_PlaylistManager.setPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	// Public methods
	// Interface: ItemClickListener
	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Interface: ContextMenuListener
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each item's id is the track position and its group picks the action in
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices hasPhoneHardware accepts; the other
			// entries depend only on their feature flags.
			if (ringtoneEnabled && hasPhoneHardware())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272143_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Result of the write-settings screen opened by showWriteSettingsPermission: with
			// writing now allowed and a request pending, it resumes at the storage-permission
			// check; otherwise the pending request is dropped.
			case 50:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingItemPosition != -1))
						checkPermissionAndSetSound(pendingRequestCode, pendingItemPosition);
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			// Hands the activity's list to the service and plays its current index, or index 0
			// when there is no list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist); // make sure we have the most recent playlist
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					int currentTrackIndex = 0;
					if (playlist != null)
						currentTrackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous and next go to the service;
				// otherwise they only move this list's current index and redraw the rows, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and shuffle, with a toast naming the new state.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				switch (repeatMode)
				{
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
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// context menu actions
		int position;

		boolean dispatched;
		// Items added by onCreateContextMenu carry the track position as their id; an id of -1
		// goes straight to super.
		final int itemId = item.getItemId();
		if (itemId != -1)
		{
			position = itemId;
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm share one path: with write-settings access they
				// go to the storage-permission check, otherwise to the dialog that opens the
				// write-settings screen; the group id doubles as the pending request code.
				case 1:	// ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(1, position);
						else
							showWriteSettingsPermission(1, position);
					}
					break;

				case 2:	// notification sound
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(2, position);
						else
							showWriteSettingsPermission(2, position);
					}
					break;

				case 3:	// alarm sound
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(3, position);
						else
							showWriteSettingsPermission(3, position);
					}
					break;

				case 4:	// share
					if (shareEnabled)
					{
						Intent sendAction = null;
						if (playlist != null)
						{
							// Text comes from formatNowPlaying; only an empty result falls back to
							// the listening_to string around the app name.
							final AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null)
							{
								final String trackInfo = formatNowPlaying(shareItem);
								final String shareText = (trackInfo.length() == 0)
										? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor))
										: trackInfo;

								sendAction = new Intent(Intent.ACTION_SEND);
								sendAction.setType("text/plain");
								sendAction.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						if (sendAction != null)
							startActivity(sendAction);
					}
					break;

				case 6:	// track info
					if (playlist != null)
					{
						final AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							trackItem.type.isLiveStream();
							// Stored before showDialog(3), because onPrepareDialog(3) reads
							// pendingTrackItem to pick and start the fetch.
							pendingTrackItem = trackItem;
							showDialog(3);	// show "Getting info..." dialog
						}
					}
					break;

				// Only cacheable, non-live items are queued; group 11 passes true where group 12
				// passes false, matching the AUTOPLAY extra each sends to AudioCacheService when
				// it is not bound.
				case 11:	// download and play
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else
							{
								Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:	// download in the background
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else
							{
								Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Needs the bound cache service; without it nothing happens.
				case 13:	// cancel download
					if ((playlist != null) && (cacheService != null))
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:	// play
				case 15:
					playTrack(position);
					buildEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:	// pause
					// Pause and stop act only on the row that is the current track of the list the
					// service plays; other rows are ignored.
					if ((audioService != null) && (playlist != null))
					{
						final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									Audio272143.this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:	// stop
					if ((audioService != null) && (playlist != null))
					{
						final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									Audio272143.this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// On the playing row the service seeks to 0 and cached progress is reset; on other
				// rows only cached progress is reset, which needs the cache service; the rows are
				// redrawn when either happened.
				case 18:	// back to the start of the track
					if ((audioService != null) && (playlist != null))
					{
						boolean changed;
						final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else
							changed = false;

						if (changed)
						{
							final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
							if (recyclerViewAdapter != null)
								recyclerViewAdapter.notifyDataSetChanged();
						}
					}
					break;

				// With no bound cache service, a DELETE intent starts it with the uri to remove.
				case 19:	// delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCacheFile(audioItem.uri);
							else
							{
								// If the cache service is not available, then create an intent
								//  to tell the cache service to delete the item from the cache.
								Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Unknown groups go to super and do not reach the dispatched flag.
				default:
					return super.onContextItemSelected(item);
			}
			dispatched = true;
		}
		else
			dispatched = super.onContextItemSelected(item);

		return dispatched;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272143_activity_title);

		// Inflate the "includable" music controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub inflates the music_controls layout; NO_ID keeps the inflated root's own id,
			// and the stub is hidden if inflation returns nothing.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Transport and indicator buttons all go to onClick, which switches on the view id.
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

		// Set up recycler view to show the tracks
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since recyclerView is used without a null check
		// here and later.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Remember the app name resource used for sharing
		if (defaultColor == -1)
			defaultColor = AppUtils.getDefaultColor(this);

		boolean restoringProperties = false;
		if (savedInstanceState != null)
		{
			// A pending item alone also counts as restoring, which changes the max age used for
			// loading below.
			restoringProperties = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				restoringProperties = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text lets the screen show it before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;
		// Three paths: the manager is already busy, the list must be expanded and is requested
		// from the manager, or the resource arrays are built into a playlist right here.
		if (!Audio272143_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio272143_track_types,
					R.array.Audio272143_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Ask PlaylistManager to load the playlist from a file if it is available,
				//  and if the playlist is not saved, it will be expanded instead.
				// While track info is being restored, a max age of 0 is used.
				long maxAgeMilliseconds = (!showingTrackInfo && !restoringProperties) ? 86400000L : 0L;
				// 86400000 ms is 24 hours; the manager receives the value as the MAX_AGE_MILLISECS
				// extra.
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Fill a PlaylistExpander from the resources and build the Playlist from it
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once, without the manager.
				playlistExpander.key = "Audio272143/playlist_755302_544913_272143";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Audio272143_track_files,
						R.array.Audio272143_track_titles,
						R.array.Audio272143_track_descriptions,
						R.array.Audio272143_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{ // Playlist is being loaded or expanded by the PlaylistManager
			// On a fresh start while the manager works, the flags come from the resource arrays;
			// after recreation they came from the saved state.
			if (savedInstanceState == null)
			{
				// We are starting from a clean slate, so enable the refresh action button
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio272143_track_types,
						R.array.Audio272143_track_files);
			}

			// If the PlaylistManager is expanding, we start the progress indicator
			// Otherwise, it should be loading, and it will call methods for the result of that operation
			if (Audio272143_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take colors from the theme until onToolbarSwatchReady supplies
		// a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:	// track info
				// onCreateDialog runs once per id, while onPrepareDialog runs before each showing,
				// so this builds only the empty dialog and leaves filling to onPrepareDialog(2).
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setIcon(0)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int id)
							{
								// OK and cancel both clear showingTrackInfo, so a later recreation
								// neither reopens nor refills the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:	// getting track info
				// Indeterminate progress while the fetch started by onPrepareDialog(3) runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the task, so its callback no
						// longer shows a result.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackItem = null;

							// removeDialog discards this dialog, so the next showDialog(3) builds
							// it again and onPrepareDialog starts a new fetch.
							removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when showShareAction
		// is false.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a deferred progress
		// request is replayed once it exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean dispatched = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				dispatched = true;
				break;

			case R.id.refresh:
				// The list position is saved before the refresh replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaylistState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				dispatched = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat items are handled only with a playlist; without one they fall through to
				// super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					dispatched = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					dispatched = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					dispatched = true;
				}
				break;

			case R.id.share:
			{
				String shareText = "";

				// With a track in the service the text is its now-playing text in listening_to,
				// skipped when that equals no_track, plus the uri for remote items; otherwise the
				// list's current item is formatted, and an empty result falls back to the app
				// name.
				if ((audioService != null) && audioService.hasTrack())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						shareText += (shareText.length() > 0) ? " " : "";
						shareText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					String appName = AppUtils.getAppName(this, defaultColor);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				dispatched = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle items leave dispatched false, so super also receives them.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio272143.this,
							audioService.getClass());
					startService(stopIntent);
				}

				// Stop counts as handled even when no service is bound.
				dispatched = true;
				break;

			default:
				break;
		}

		if (!dispatched)
			dispatched = super.onOptionsItemSelected(item);

		return dispatched;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves list position and playback state each time the screen leaves the foreground.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Update values before the dialog is displayed
		switch (id)
		{
			case 2:	// track info
				// Filled only while showingTrackInfo is set and the view exists; each of the five
				// sections is hidden when its string is null or empty.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							text.setText(trackInfoTitle);
						else
							text.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line    = trackInfoView.findViewById(R.id.artist_line);
					text         = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line    = trackInfoView.findViewById(R.id.album_line);
					text    = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line    = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line    = trackInfoView.findViewById(R.id.description_line);
					text    = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Attempt to restore the scroll position after one event loop cycle
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Posting lets layout finish first, so the stored offset
										// is within the scrollable range.
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;

			case 3:	// getting track info
				// Live streams whose uri passes isNewHtml get an HtmlFetchTask, others show the
				// dialog with empty metadata at once; non-live items use an AssetTrackInfoTask for
				// assets and a StreamTrackInfoTask otherwise.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewHtml(audioItem.uri))
						{
							// Given the AudioItem to the TrackInfoTask so it can give it back when the
							//  task completes and we show the results.
							pendingTrackItem = audioItem;
							// trackInfoTask is assigned before execute so the cancel listener of
							// dialog 3 can cancel it; a cancelled fetch calls back nothing.
							final HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio272143$16(this, audioItem));
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[] { audioItem.uri });
						}
						else
							showTrackInfo(audioItem, TrackMetadata.empty());
					}
					else
					{
						// Given the AudioItem to the TrackInfoTask so it can give it back when the
						//  task completes and we show the results.
						pendingTrackItem = audioItem;
						final TrackInfoCallback onGotTrack = new Audio272143$17(this, audioItem);
						if (audioItem.isAsset())
						{
							final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onGotTrack);
							trackInfoTask = assetTask;
							try
							{
								final String filename = audioItem.uri;
								final String folder = (playlist != null) ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the uri as given.
								final String audioPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioPath) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task is never run and the
								// dialog shows the item's title and description.
								e.printStackTrace();
								// Clear the task because we can't execute it
								trackInfoTask = null;
								pendingTrackItem = null;

								// On the UI thread, so post a message to the handler
								if (handler != null)
								{
									handler.post(new Audio272143$18(this, audioItem));
								}
							}
						}
						else
						{
							final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(onGotTrack);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// On the UI thread, so post a message to the handler
					if (handler != null)
					{
						// With no pending item, the work is still posted to the handler rather
						// than run here.
						handler.post(new Audio272143$19(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu submenu;
		MenuItem menuItem;

		// Checks the submenu entry for the current shuffle mode: shuffle_mode_off for SEQUENTIAL,
		// shuffle_mode_on for any other.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				final Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int resId;
				final Playlist.RepeatMode mode = getRepeatMode();
				// Modes without an entry check the OFF item.
				switch (mode)
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults)
	{
		// Codes 1, 2 and 3 come from checkPermissionAndSetSound; a grant sets that sound for the
		// stored position, a denial or empty result does nothing.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including ones passed to super.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Determine whether to refresh the playlist
		if (playlistExpandable)
		{
			// Only expandable lists refresh on return: an EXPANDED status expands again, SAVED
			// reloads with a 24-hour (86400000 ms) max age, other statuses do nothing.
			AdManager.refresh();

			final PlaylistStatus status = Audio272143_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Ask PlaylistManager to expand the playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the live view only while the dialog shows; otherwise none is
		// saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Get the scroll position of the scroll view and remember it for next time,
			//  in case the user scrolled it.
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while one is in flight and stays set until onStop.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
			// later in onServiceConnected.
			Intent bindIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
					null,
					Audio272143.this,
					AudioService.class);
			bindIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for the broadcasts that this activity is interested in
		if (audioReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls it, keeping registrations paired with start and stop.
			IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Updates the seek bar at once when already bound; otherwise onServiceConnected does it.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio272143_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling stops the sync loop at its next isCancelled check and suppresses its list
		// refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			// Both flags are reset so the next onStart binds again.
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again after the next start.
		titleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int accentColor)
	{
		// A swatch of -1 leaves the controls background as it is; the accent color is applied
		// either way, with -1 meaning theme colors.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout parentView = (LinearLayout)findViewById(R.id.music_controls);
			if (parentView != null)
				parentView.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accentColor);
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

	// Inner classes
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this screen's playlist.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
				{
					String extra = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(extra))
					{
						// Preparing resets the time to 0:00, shows the pause button and starts the
						// blink.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;

						// Stopped resets position and time, shows play, and blanks the title
						// unless it already shows no_track.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						// Playing refreshes the seek bar, which also restarts the progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.start();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
								blinkTimer.stop();
							break;

						default:
							break;
					}

					// Each state change redraws the rows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update position for current playing track
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// set track name text
					String nowPlaying = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while stopped, other text blanks the title unless
					// it already shows no_track.
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
						nowPlaying = getString(R.string.no_track);
					else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new playlist if it has none or is already playing this one
				final boolean audioServiceIsCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// audioServiceIsCurrent is computed above before playlist is replaced, so it
				// compares the service's list with the previous one; the modes read from
				// preferences are then applied to the loaded list.
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio272143_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply the current playlist state
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the view to reflect playlist items and play states
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back; the expanded path relies on the
					// SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (audioServiceIsCurrent)
					{
						// A service with no list, or with the previous version of this one,
						// switches to the loaded list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A service paused on this list keeps the time label still.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.stop();
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so expand it instead
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, without saving and without the seek-bar update.
				final boolean audioServiceIsCurrent = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio272143_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply the current playlist state
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the view to reflect playlist items and play states
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress ends after an expansion even when no list came back.
				hideRefreshAction();
			}
			else if ("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING ends the
					// refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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

	/**
	 * Reconciles cache item states with the playlist and playback on a background thread, reading
	 * the activity's fields through activity, and returns a Boolean saying whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// Member variables
		Audio272143 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean cachedListChanged;

			// Without a list or a bound cache service nothing is checked and false is returned.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isPlayingThisPlaylist gates every status change that depends on the playing
					// item.
					final AudioItem playingAudioItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					final int playlistCount = activity.playlist.size();
					cachedListChanged = false;
					// The loop checks isCancelled on each item, so onStop's cancel ends it early.
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
					{
						final AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							final String filename = playlistItem.uri;
							final boolean playingThisItem = playlistItem.matches(playingAudioItem);

							if (activity.cacheService.contains(filename))
							{
								// Get the CacheItem that corresponds to the track
								final CacheItem cacheItem = activity.cacheService.getItem(filename);

								// Drop expired items unless a cached file is still usable
								if (cacheItem.downloaded && !(cachingEnabled && activity.hasCachedFile(filename)))
								{
									// The downloaded flag is cleared when caching is off or the
									// file is gone.
									activity.cacheService.setDownloaded(filename, false);
									cachedListChanged = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only with auto-download on, and only
								// when cacheable and not live.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									{
										activity.cacheService.download(playlistItem.uri, false, false);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!isPlayingThisPlaylist || !playingThisItem))
								{
									// An item still marked playing or streaming that is not the
									// current item of this playing list is reset to STOPPED.
									activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									cachedListChanged = true;
								}
							}

							// The playing item is marked STREAMING or PLAYING by how the service
							// plays it, or PAUSED; any other state leaves it as is.
							if (isPlayingThisPlaylist && playingThisItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
										cachedListChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
										cachedListChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									cachedListChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded flags are reconciled.
					final int playlistCount = activity.playlist.size();
					cachedListChanged = false;
					for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String filename = item.uri;
							if (activity.cacheService.contains(filename)
									&& activity.cacheService.getItem(filename).downloaded
									&& !(cachingEnabled && activity.hasCachedFile(filename)))
							{
								activity.cacheService.setDownloaded(filename, false);
								cachedListChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				cachedListChanged = false;
			}

			// Boxed as an Object because the task is untyped; onPostExecute casts it back.
			return (new Boolean(cachedListChanged));
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean cachedListChanged = (Boolean)result;
			// Rows are redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && cachedListChanged && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
