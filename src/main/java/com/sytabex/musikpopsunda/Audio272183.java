/*
 * Shows a fixed list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService by sending it explicit intents while
 * updating the seek bar, title and buttons from the broadcasts it sends back. The playlist is
 * either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by Audio272183_PlaylistManager, whose results arrive as broadcasts and are then handed
 * to the service through syncServicePlaylist. A second bound AudioCacheService lets a background
 * CacheRefreshTask reconcile the cache state of each track. Context-menu actions set ringtones
 * after the write-settings and storage permission steps, carrying the request across dialogs and
 * callbacks in pendingRequestA and pendingRequestB. Bindings and receivers are set up in onStart
 * and torn down in onStop, and the shuffle and repeat modes persist in shared preferences.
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

/**
 * The activity is its own click, item-click and context-menu listener, so the control buttons
 * wired in onCreate and the PlaylistAdapter created in refreshList all route back into onClick,
 * onItemClick and onCreateContextMenu here.
 */
public class Audio272183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding. onCreate uses
	 * it to choose between asking the playlist manager and building the list directly, and
	 * onRestart and onStop use it to decide whether to reload or save. It survives recreation
	 * through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate resets this to false. When it is true, the next refreshList or service connection
	 * starts playback at track 0 and then clears it, so playback starts at most once per request.
	 */
	private boolean refreshPending;
	/**
	 * Stays null unless onCreateOptionsMenu found the refresh item while needRefresh was set.
	 * showRefreshItem and hideRefreshItem expand or collapse its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a progress request that arrived before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefresh decides whether the refresh item stays in the
	 * menu at all.
	 */
	private boolean progressWhenReady, needRefresh;

	// Audio
	private Playlist playlist;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding
	 * keeps onStart from binding a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the matching context-menu entries when the menu is built and again when an
	 * item is chosen. Turning one off removes both the entry and its handler.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true,
		alarmEnabled = true, shareEnabled = true, shareVisible = true;
	/**
	 * Flipped on each blinkRunner tick and used to choose the visibility applied on that tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. Task callbacks post through it so dialog
	 * and field changes run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means no theme color was given, and onCreate then replaces it with
	 * AppUtils.getDefaultColor. It is also used when the share text falls back to the app name.
	 */
	int themeColor = -1;
	/**
	 * applyThemeColor overwrites both colors. The primary color tints the playback buttons, the
	 * texts and the active mode icons, and the secondary color tints the inactive shuffle and
	 * repeat icons.
	 */
	private int primaryColor = 0xdfffffff; // icon default is 87% white
	private int secondaryColor = 0xdfffffff; // icon default is 87% white
	/**
	 * The content view of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * showingTrackInfo is true while dialog 2 is meant to be visible. Together with
	 * trackInfoScrollY and the text fields it is saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. Context-menu group 6 sets it just before showing
	 * dialog 3, and it is cleared once the info is shown or the fetch is cancelled. A non-null
	 * value after restore marks a fetch as still pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata fetch. Cancelling the progress dialog or destroying the activity
	 * cancels it and clears this reference.
	 */
	TrackInfoTask metadataTask;
	/**
	 * volatile, so a write from one thread is visible to the others. hasNewHtml refuses any stream
	 * URI equal to this value.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with R.string.no_track, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private String statusText;

	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * Acts on AudioService broadcasts only while the service holds this activity's playlist, so
	 * playback of another list leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					// valueOf throws IllegalArgumentException for a name that is not a constant
					// and NullPointerException if the extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
						// Preparing refreshes the title, shows the pause button early, stops the
						// blink and resets the time to 0:00, so the previous track's position does
						// not linger while the next one loads.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkRunner != null && currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset.
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkRunner != null && currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear the status text unless it already shows "no track".
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						// updateSeekBar also re-posts progressRunner, which restarts the
						// one-second position updates.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkRunner != null && currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// The blinking current time is the paused cue. progressRunner stops by
						// itself because isPlaying is now false.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkRunner != null)
								blinkRunner.start();
							break;
						default:
							break;
					}

					// Update state icon
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar takes from getDuration. A missing extra reads as 0.
						int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
				}
				else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackTitle = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					// A non-empty title is blanked while the service is stopped, unless the status
					// already shows no_track, which matches the Stopped case above. An empty or
					// missing title shows no_track instead.
					if (trackTitle != null && trackTitle.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								trackTitle = "";
					}
					else
					{
						trackTitle = getString(R.string.no_track);
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
				{
					// A null message leaves the current title unchanged.
					String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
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

	/**
	 * Receives the outcome of the LOAD and EXPAND requests sent to the playlist manager and
	 * installs the resulting list in the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced. When it is true, the
				// service is handed the new list explicitly after the sync.
				boolean overrideService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from the preferences before the swap, so the loaded list
				// takes the user's saved shuffle and repeat settings instead of whatever it
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager publishes its result through this static holder, not through the
				// intent.
				Playlist expandedPlaylist = Audio272183_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back here. The expanded branch below skips this
					// step because expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (overrideService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// If the service is paused on this list, the time display starts blinking
					// again after the list swap.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the load reports no usable saved list, the code falls back to expanding
				// from the resource arrays, which also shows refresh progress.
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean overrideService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio272183_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (overrideService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress is collapsed after every expansion, whether or not a playlist came
				// back.
				hideRefreshItem();
			}
			else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING collapses the refresh progress. Other statuses leave it
					// as it is. valueOf throws on an unknown name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered between onStart and onStop to receive the outcome broadcasts of
	 * SetRingtoneService.
	 */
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

	/**
	 * Each receiver is null while it is unregistered. onStart registers it only when null, and
	 * onStop unregisters and nulls it, so the null check doubles as the registration flag.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on every cache-service connection and cancelled in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	// Play controls

	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder) binder;
			// The binder carries a reference to the service object, and the cast expects it to be
			// an AudioService.
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if (blinkRunner != null)
					blinkRunner.start();

			// if the service has a playlist, synchronize this playlist with the service
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
				// A refresh request that arrived before the service was bound starts track 0 now.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared here. The audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSession audioCache;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's cache file before the refresh task
			// starts reconciling each playlist track against it.
			audioCacheService.requestCacheFile("Audio272183_cache.dat");

			cacheRefreshTask = new CacheRefreshTask();
			// The task reaches the activity's playlist and services through this field rather than
			// through a constructor argument.
			cacheRefreshTask.activity = Audio272183.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			audioCache = null;
		}
	};

	// blinks the current time while paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// seek bar updater
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * valueOf either returns a constant or throws, so the fallbacks below run only if prefs is
	 * null. A stored name that is not a RepeatMode constant throws IllegalArgumentException. With
	 * nothing stored, the result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				// use the mode of the current playlist
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// use the mode of the service
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				// use the activity default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode with the PLAYLIST_MODE key and a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// use the mode of the current playlist
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// use the mode of the service
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				// use the activity default
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * These views are looked up lazily. onStop nulls trackTitleView and seekBar so they are looked
	 * up again after a restart.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	/**
	 * pendingRequestA holds the request type (1 to 3) and pendingRequestB the track index while
	 * permission dialogs and callbacks are outstanding. -1 in either means nothing is pending.
	 */
	private int pendingRequestA = -1, pendingRequestB = -1;
	private int toolbarColor;

	/**
	 * One Toast is reused, so a new message replaces the previous one instead of queueing behind
	 * it. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Below API 23 (M), writing system settings is granted at install. From M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettingsGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettingsGranted = Settings.System.canWrite(this);
		}
		return writeSettingsGranted;
	}

	/**
	 * Stores the request, then explains it. OK opens the system write-settings page for this
	 * package with request code 50, whose return is handled in onActivityResult. Any other button
	 * or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestA, int requestB)
	{
		// save the request
		pendingRequestA = requestA;
		pendingRequestB = requestB;

		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestA = -1;
						pendingRequestB = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		};
		showPermissionDialog(explanation, btnListener, cancelListener);
	}

	/**
	 * Uses the request type as the permission request code, so onRequestPermissionsResult switches
	 * on the same values 1 to 3. The type is then mapped to a ringtone type: 1 to 1, 2 to 2 and 3
	 * to 4.
	 */
	private void ensureStorageAndSetRingtone(int requestType, int trackIndex)
	{
		pendingRequestA = requestType;
		pendingRequestB = trackIndex;

		// Check if already granted
		int write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (write != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why storage access is needed
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestA is read when the button is tapped, which is
								// after the assignments at the top of this method.
								ActivityCompat.requestPermissions(Audio272183.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestA);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestA = -1;
								pendingRequestB = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestA = -1;
						pendingRequestB = -1;
					}
				};
				showPermissionDialog(explanation, btnListener, cancelListener);

			}
			else
			{
				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		}
		else
		{
			// WRITE_EXTERNAL_STORAGE permission already granted
			switch (requestType)
			{
				case 1:
					setRingtoneFromItem(trackIndex, 1);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, 2);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, 4);
					break;
				default:
					break;
			}
			pendingRequestA = -1;
			pendingRequestB = -1;
		}
	}

	/**
	 * OK and Cancel share one listener and are told apart by which. A back press or outside tap
	 * goes to cancelListener instead.
	 */
	private void showPermissionDialog(String explanation,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A device without a TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
	 * disables the ringtone entry.
	 */
	private boolean hasTelephony()
	{
		// The ringtone functions are only available on devices with a telephone
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Request 50 comes back from the write-settings page. The result code is ignored and the
	 * permission is checked again directly. The request resumes only when both pending values are
	 * set, and then moves on to the storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestA != -1 && pendingRequestB != -1)
				{
					ensureStorageAndSetRingtone(pendingRequestA, pendingRequestB);
				}
			}
			else
			{
				// access denied
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * statusText is recorded even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * OFF tints the plain repeat icon with the secondary color, ONE_TRACK switches to the
	 * repeat-one icon, and ALL_TRACKS uses the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable. The other cases reset the
	 * drawable as well.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when the service is
	 * playing and holds this playlist, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playAction = (isPlaying && isPlayingCurrentPlaylist());

		// Play/Pause button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playAction)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playAction)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service holds the same playlist according to isSameAs, in any playback
	 * state, paused and stopped included.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null &&
			playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play always hands this playlist to the service, replacing any other list it held,
			// and starts at the playlist's current index (0 when there is no playlist).
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// pass the playlist of the activity to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// The intent names the service's own class, so startService delivers the play
					// action to that service.
					Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio272183.this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
					int playerType = 0;
					intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", playerType);
					startService(intent);

					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio272183.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, Audio272183.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, it moves to the previous track itself.
				// Otherwise only the local selection moves and the rows redraw, without starting
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null, Audio272183.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances when it holds this list, otherwise
				// the local playlist advances with reason MANUAL.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null, Audio272183.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, based on the mode stored in the
				// preferences.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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

	/**
	 * Applies the mode to the service, the local list, the icon and the preferences. commit writes
	 * synchronously, so an immediate getRepeatMode sees the new value. The options menu passes
	 * null and so shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The local list is reshuffled every time SHUFFLE is chosen. The service's list is reshuffled
	 * only when hasSameOrder reports a different order, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only reshuffle the service playlist if its order differs from this one
				boolean sync = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (sync)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Hands newPlaylist to the service. If the service list differs from this.playlist by
	 * isEqualTo but is the same list by isSameAs, the service's current track is carried over
	 * first. If it is a different list, the method returns and the service keeps its own. The
	 * callers assign playlist = newPlaylist before calling, so that comparison is against the new
	 * list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// if the same list, then match the current index; try the index first
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// try the list
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								// try the URI
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The state is copied so the adapter can show the right state icon. It is copied
				// only when the service already held a list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners, and afterwards only
	 * swaps its data. The scroll position saved by savePreferences is then restored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// Create adapter for this activity
				int rowResource = R.layout.audio_list_row_audio272183;
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowResource);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				// Update the adapter dataset
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// restore list scrolling position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// If refresh was requested, start playback.
			if (refreshPending &&
				playlist != null &&
				audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// another list. If it is paused on this list, it stays paused. The flag is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The list reaches the manager through its static holder, which is set before the service
	 * starts. The intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.SAVE",
			null, Audio272183.this, Audio272183_PlaylistManager.class);
		saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272183_playlist.json");

		Audio272183_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onItemClick(int itemIndex)
	{
		// A negative index, such as a row with no adapter position, is ignored.
		if (itemIndex >= 0)
		{
			// Start playback of the clicked track.
			playTrackAt(itemIndex);

			// Analytics
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id carries the action and the item id carries the list index, which lets
	 * onContextItemSelected recover both. The track-info entry is added only when the row has an
	 * item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int listIndex)
	{
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and telephony when the type is 1. Then the item, folder and type go to SetRingtoneService.
	 * The type must be 1, 2 or 4, because the error branches call getRingtoneTypeName.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the Service
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} // end if we could get a selection
				else
				{
					Toast.makeText(this,
						getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} // end if external storage was mounted...
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 are accepted. Any other value throws IllegalArgumentException, including
	 * when it is reached from an error toast.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * The item id is the list index set in onCreateContextMenu. An id of -1, or an unknown group,
	 * is passed to super. Every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		boolean found;

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // ringtone
					// Ringtone, notification and alarm requests first need write-settings
					// permission and then storage permission. Each step stores the request so the
					// next one can resume it.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							ensureStorageAndSetRingtone(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				case 2: // notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStorageAndSetRingtone(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStorageAndSetRingtone(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				case 4: // share
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Make a description of the track.
								String shareText = describeTrack(audioItem);
								// If the description is empty, use the application title.
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				// Stores the item and shows dialog 3. onPrepareDialog then starts the fetch that
				// fills the info dialog.
				case 6: // track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				// Downloads through the bound cache service when there is one, otherwise through a
				// DOWNLOAD intent. The third download argument matches the AUTOPLAY extra: true
				// here, false for a plain download.
				case 11: // download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								// Analytics
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14: // play
					playTrackAt(index);
					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // play and download
					playTrackAt(index);
					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the chosen row is the current track of the list the
				// service holds. Other rows are ignored.
				case 16: // pause
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, Audio272183.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(),
								null, Audio272183.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// For the current track, this seeks the service to 0 and also resets the cached
				// progress. For any other row, only the stored cache progress is reset, which
				// needs the cache service. The rows redraw only if something changed.
				case 18: // rewind
					if (audioService != null && playlist != null)
					{
						boolean presentationTimeChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);
							presentationTimeChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							presentationTimeChanged = true;
						}
						if (presentationTimeChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached file, either through the bound cache service or through a
				// DELETE intent.
				case 19: // delete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// delete the item
							if (audioCacheService != null)
								audioCacheService.deleteCacheFile(audioItem.uri);
							else
							{
								Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			found = true;
		}
		else
		{
			found = super.onContextItemSelected(item);
		}
		return found;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272183_activity_title);
	}

	/**
	 * Sets a playlist built from the key, modes and class name as the manager's current list, then
	 * sends EXPAND with the ids of the four resource arrays and a request to save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR, and progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio272183_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272183/playlist_755302_544913_272183";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio272183_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272183_track_files);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272183_track_titles);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272183_track_descriptions);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272183_track_types);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272183_playlist.json");
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// show progress
		showRefreshItem();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expansion.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.LOAD",
			null, this, Audio272183_PlaylistManager.class);
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272183_playlist.json");
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Expands the refresh action view now if the menu exists. Otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * The share item is forced into the toolbar with its own icon, or removed when shareVisible is
	 * false. The refresh item stays only when needRefresh is set, and a remembered progress
	 * request is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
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
	 * Checks the current shuffle and repeat modes in the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL checks the off item, and any other mode checks the on item.
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting the storage permission.
	 * The request code is the ringtone request type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtoneFromItem(pendingRequestB, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRequestB, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRequestB, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not, and for unknown codes
		// as well.
		pendingRequestA = -1;
		pendingRequestB = -1;
	}

	/**
	 * False for null, and for a URI equal to the last stream page that failed.
	 */
	private boolean hasNewHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, Audio272183.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle items leave handled false, so super also sees them. The repeat items
			// count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList can restore it after the
				// expanded list arrives.
				savePreferences();
				expandPlaylist();
				// Analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text plus a remote URI. For example, "Song"
				// with a remote item gives R.string.listening_to filled with "Song", then a space
				// and the URI. Without a service track, the local current item is described
				// instead.
				if (audioService != null && audioService.hasTrack())
				{
					String audioText = audioService.getNowPlayingText();
					if (audioText != null &&
						audioText.length() > 0 &&
						!audioText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, audioText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// make a description of the track
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = describeTrack(audioItem);
				}
				// If the description is empty, use the application title.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		// super is consulted only when no case here handled the item.
		boolean parentHandled = (handled || super.onOptionsItemSelected(item));
		return parentHandled;
	}

	/**
	 * The music controls are inflated before the buttons are looked up, because the buttons live
	 * in the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the superclass first
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272183_activity_title);

		// Inflate the music controls; hide the stub if nothing could be inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 keeps the id that the inflated root has in its own layout, which
			// onToolbarSwatchReady later looks up.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Install the list stuff
		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If no theme color was given, use the app's theme color.
		if (themeColor == -1)
			themeColor = AppUtils.getDefaultColor(this);

		// True when a track-info fetch or dialog was active before recreation. It lifts the age
		// limit on the saved-playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (gettingTrackInfo != null ? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		refreshPending = false;
		// If the manager is still busy, for example across a recreation, no second request is
		// sent. The result arrives as a broadcast instead, and progress is shown if it is
		// expanding.
		if (!Audio272183_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Which type of playlist? If automatic, load it.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio272183_track_types,
				R.array.Audio272183_track_files);

			// 24 * 60 * 60 * 1000L is 86,400,000 ms. The L suffix keeps the arithmetic in long.
			if (playlistExpandable)
			{
				needRefresh = true;

				// Load the saved playlist; skip the age limit while track info is shown or pending.
				loadPlaylistFromFile((!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L)); // 24 hours
			}
			else
			{
				// create the playlist here, using the R.array from this activity
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272183/playlist_755302_544913_272183";
				expander = expander.fromResources(this,
					R.array.Audio272183_track_files,
					R.array.Audio272183_track_titles,
					R.array.Audio272183_track_descriptions,
					R.array.Audio272183_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		}
		else // playlist manager is loading or expanding.
		{
			// On a fresh start the flags are computed here. After recreation the restored values
			// are kept.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio272183_track_types,
					R.array.Audio272183_track_files);
			if (Audio272183_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Make hardware volume buttons control the audio volume of this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is recorded so later code can compare it against a new orientation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tints the controls from the toolbar theme until a swatch color arrives.
		applyThemeColor(-1);
	}

	private int lastRotation = -1; // invalid

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false; // Uses toolbar colors
	}

	/**
	 * -1 means no transparent swatch, and then the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int transparentSwatchColor, int opaqueSwatchColor)
	{
		if (transparentSwatchColor != -1)
		{
			toolbarColor = transparentSwatchColor;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(opaqueSwatchColor);
	}

	/**
	 * The primary color comes from the swatch, or otherwise from the toolbar theme. The secondary
	 * color is derived from the primary through that theme. A theme id of 0 means the attribute
	 * did not resolve, and the previous values are kept.
	 */
	private void applyThemeColor(int toolbarSwatchColor)
	{
		// Use the toolbar color for the icons if available, else take it from the toolbar theme.
		if (toolbarSwatchColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryColor = toolbarSwatchColor;
		}

		// When no toolbar theme resolves, the secondary color stays equal to the primary.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// Color the control icons and texts.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * The dialog's scroll position is captured only while the track info is showing. Otherwise the
	 * last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list position is saved on every pause, so it survives even when the activity is not
	 * stopped.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		configRetained = false;
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's playback state and current track, in the activity's private preferences.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			SharedPreferences prefs;

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	 * For expandable lists only: an EXPANDED status expands again, a SAVED status reloads with the
	 * 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Interstitial Ad controlled by Ad Manager
			AdManager.refresh();

			PlaylistStatus status = Audio272183_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(24 * 60 * 60 * 1000L);  // 24 hours
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from the preferences on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0. serviceBinding stays true until onStop
		// unbinds, so a pending bind is not repeated.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Establish a connection with the service using an explicit class name.
			Intent playIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
				null, this, AudioService.class);
			playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered here and unregistered in onStop, so broadcasts are handled
		// only while the activity is started.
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
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls immediately, although the service may not be connected yet.
		// onServiceConnected repeats this once it is.
		updateSeekBar();
	}

	/**
	 * Runs on a worker thread and makes one pass over each playlist track against the cache
	 * service. It clears the downloaded flag when the file is gone, starts queued downloads,
	 * resets PLAYING or STREAMING on rows that are not current, and sets the current row's status
	 * from the service. It returns whether anything changed, so onPostExecute can redraw the rows.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio272183 activity;

		@Override
		protected final Object doInBackground(Object[] unused)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean disableAutoDelete = !CacheSettings.isCacheEnabled();
				boolean disableAutoDownload = !CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, the rows are compared against
					// AudioItem.empty(). isCurrentSelection only matters together with
					// playingThisList.
					AudioItem audioItem = playingThisList ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uriString = playlistItem.uri;
							boolean isCurrentSelection = playlistItem.matches(audioItem);
							if (activity.audioCacheService.contains(uriString))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								if (cacheItem.downloaded)
								{
									// The file counts as missing whenever the cache is disabled or
									// the URI is empty. With the cache off, every downloaded entry
									// is therefore marked as not downloaded.
									boolean cacheFileExists = (!disableAutoDelete && activity.audioCacheService != null && uriString != null && uriString.length() > 0 ? new File(activity.audioCacheService.getFilePath(uriString)).exists() : false);
									if (!cacheFileExists)
									{
										activity.audioCacheService.setDownloaded(uriString, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when auto-download is
								// enabled and the item is cacheable and not a live stream.
								if (!disableAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									{
										// start the download
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playingThisList || !isCurrentSelection)
									{
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThisList && isCurrentSelection)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // no service
				{
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uriString = playlistItem.uri;
							if (activity.audioCacheService.contains(uriString))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								if (cacheItem.downloaded)
								{
									boolean cacheFileExists = (!disableAutoDelete && activity.audioCacheService != null && uriString != null && uriString.length() > 0 ? new File(activity.audioCacheService.getFilePath(uriString)).exists() : false);
									if (!cacheFileExists)
									{
										activity.audioCacheService.setDownloaded(uriString, false);
										changed = true;
									}
								}
							}
						}
					} // end for each audio item in the playlist
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// No redraw happens when the task was cancelled or nothing changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved here only when the manager is not already saving or expanding it.
		if (playlistExpandable)
		{
			// Do not save the playlist if the Playlist Manager is going to.
			if (!Audio272183_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// serviceBinding is reset only together with a completed binding.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Deregister the broadcast receivers.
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

		// These views are nulled so updateSeekBar and setTrackTitle look them up again after a
		// restart. The blink is stopped and the time view left visible.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
		if (blinkRunner != null)
			blinkRunner.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a fetch that is still running and drops the pending item, so no dialog is shown
		// after destruction.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
	}

	/**
	 * Managed dialogs: 2 is the track-info view and 3 is the progress shown while fetching. Each
	 * is created once and re-prepared on every show, and removeDialog(3) forces a fresh progress
	 * dialog next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio272183.this)
					.setIcon(0)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, drops the pending item and
				// discards the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the stored fields. Each optional section hides its heading, line and
		// text when its value is null or empty, and an empty title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View label = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				label = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				label = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				label = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				label = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (label != null)
						label.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description has a
						// height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Showing dialog 3 starts the fetch for the stored item: a page fetch for live
			// streams, an asset read for bundled tracks, or a stream read otherwise.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// Only query a stream page that did not fail before.
					if (hasNewHtml(audioItem.uri))
					{
						gettingTrackInfo = audioItem;
						HtmlFetchTask.LoadCallback listener = new Audio272183$16(this, audioItem);
						HtmlFetchTask streamTask = new HtmlFetchTask(listener);
						metadataTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						// A stream whose page failed before is shown at once with empty metadata.
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfo = audioItem;
					TrackInfoCallback listener = new Audio272183$17(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						metadataTask = assetTask;
						try
						{
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Prefixes the playlist folder when there is one. For example, folder
							// "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
							// folder uses the uri alone.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The handler below clears the fetch state and posts a
							// follow-up.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new Audio272183$18(this, audioItem));
							}
						}
					}
					else
					{
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(listener);
						metadataTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Audio272183$19(this));
			}
		}
	}

	/**
	 * Static entry point that lets callback objects outside this class reach the private
	 * showTrackInfo.
	 */
	static void showTrackInfo(Audio272183 activity, AudioItem audioItem, TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(audioItem, trackMetadata);
	}

	// The steps Audio272183$17 and $18 take around filling the fields: the task is done, the
	// dialog starts at the top, and no item is pending any more.
	static void resetTrackInfo(Audio272183 activity)
	{
		activity.metadataTask = null;
	}

	static void refreshTrackInfoFields(Audio272183 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void prepareTrackInfoDialog(Audio272183 activity)
	{
		activity.gettingTrackInfo = null;
	}

	/**
	 * Clears the fetch state at once. On the handler's thread it then replaces the progress dialog
	 * with the info dialog, starting scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * TrackMetadata.empty() is compared by reference. With metadata, the title gets the song on a
	 * line after a blank line: item "Radio" and song "Tune" give "Radio", a blank line, then
	 * "Tune". The status, listeners, peak, maximum and bitrate each go on their own line. Artist,
	 * album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
	{
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			String listeners;
			if (trackMetadata.online != 0)
				listeners = getString(R.string.metadata_status_online);
			else
				listeners = getString(R.string.metadata_status_offline);
			listeners += newLine;
			listeners += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
			listeners += newLine;
			listeners += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
			listeners += newLine;
			listeners += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
			listeners += newLine;
			listeners += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
			trackInfoShoutcast = listeners;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = helper.isReachable(this, "material");
		return reachable;
	}

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private static boolean isModern = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Always wraps its result in R.string.listening_to. An item without a title uses its URI, and
	 * a null item or URI gives the wrapped empty string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String audioText = "";
		if (audioItem != null)
		{
			// Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A stream
			// then gets its URI appended after a space, and the result is wrapped in
			// R.string.listening_to.
			audioText = audioItem.title;
			if (audioText != null && audioText.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				// The value held in genre is the item's year.
				String genre = audioItem.year;
				boolean artistPresent = (artist != null && artist.length() > 0);
				boolean albumPresent = (album != null && album.length() > 0);
				boolean genrePresent = (genre != null && genre.length() > 0);

				if (artistPresent || albumPresent || genrePresent)
				{
					audioText += " (";

					// List the present attributes, separated by commas.
					if (artistPresent)
					{
						audioText += artist;
						if (albumPresent)
						{
							audioText += ", " + album;
						}
						if (genrePresent)
						{
							audioText += ", " + genre;
						}
					}
					else if (albumPresent)
					{
						audioText += album;
						if (genrePresent)
						{
							audioText += ", " + genre;
						}
					}
					else
					{
						audioText += genre;
					}

					audioText += ")";
				}

				// Add the URL if the audio item is a stream.
				if (audioItem.isRemote())
				{
					if (audioText.length() > 0)
						audioText += " ";
					audioText += audioItem.uri;
				}
			}
			else
			{
				// Without a title, use the URI
				audioText = audioItem.uri;
				if (audioText == null || audioText.length() == 0)
				{
					audioText = "";
				}
			}
		}

		return getString(R.string.listening_to, audioText);
	}

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service holds this
	 * list. Its maximum is the track duration, the position loop starts while playing, and the
	 * listener seeks only on user drags when the service holds this list.
	 */
	private void updateSeekBar()
	{
		int position;

		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is set from the service only while no title view is cached, for
					// example after playTrackAt or onStop cleared it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeText = TimeFormatter.format(duration);
						setTotalTimeText(timeText);
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(position);
							String timeText = TimeFormatter.format(position);
							setCurrentTimeText(timeText);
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

	private void setCurrentTimeText(String timeText)
	{
		// show the current time
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		// show the total time
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Sets the local current index even when no service is bound, so the highlighted row still
	 * moves. Playback starts only when the adapter has an item at that index and the service
	 * exists.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (newItem != null && audioService != null)
		{
			// pass the playlist of the activity to the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio272183.this, audioService.getClass());
			intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next updateSeekBar sets the new title from the service.
			trackTitleView = null; // refresh it later

			// Without a bound service, this binds with the play intent and onServiceConnected
			// refreshes the controls. Otherwise they are refreshed here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
}
