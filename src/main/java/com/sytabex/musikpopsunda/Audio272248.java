/*
 * Shows one playlist of audio tracks with transport buttons, a seek bar, shuffle and repeat
 * indicators and a per-row context menu, while playback itself runs in AudioService and downloads
 * run in AudioCacheService. onStart binds both services and registers broadcast receivers, and
 * onStop releases all of them, so every service or receiver access must tolerate the null or
 * unbound state in between. The playlist is either built at once from resource arrays or loaded
 * and expanded by the playlist manager service, whose broadcasts hand back a new instance that
 * syncPlaylist reconciles with whatever the playback service already holds. Shuffle and repeat
 * modes live in shared preferences and are copied into the playlist, the service and the
 * indicators whenever they change. The track info, permission and share flows keep their in-flight
 * state in fields so it survives dialogs, system screens and recreation.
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
 * The activity is also its own click listener for the transport buttons, the row click handler
 * that plays a track, and the context menu builder for playlist rows; onCreateContextMenu and
 * onContextItemSelected agree on a scheme where the menu group id selects the action and the item
 * id carries the row's playlist position.
 */
@SuppressWarnings("deprecation")
public class Audio272248 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

    /**
     * Managed dialog ids for showDialog and removeDialog: preparing the progress dialog starts the
     * metadata fetch, and the fetch result opens the info dialog.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogTrackInfoProgress = 3;

    /**
     * Context menu group ids, used by onContextItemSelected as the action selector, so they must
     * stay distinct from each other; the item id of every entry is the row's playlist position, so
     * the same position arrives whichever action was picked.
     */
    private static final int ContextMenuRingtone = 1;
    private static final int ContextMenuNotificationSound = 2;
    private static final int ContextMenuAlarmSound = 3;
    private static final int ContextMenuShare = 4;
    private static final int ContextMenuTrackInfo = 6;
    private static final int ContextMenuDownloadNow = 11;
    private static final int ContextMenuDownload = 12;
    private static final int ContextMenuCancel = 13;
    private static final int ContextMenuPlay = 14;
    private static final int ContextMenuResume = 15;
    private static final int ContextMenuPause = 16;
    private static final int ContextMenuStop = 17;
    private static final int ContextMenuReset = 18;
    private static final int ContextMenuDeleteDownloadedFile = 19;

    /**
     * Request codes for runtime storage permission requests, each tied to one RingtoneManager
     * sound type in requestStoragePermissionAndSet and onRequestPermissionsResult; the
     * write-settings code is used only with startActivityForResult and checked in
     * onActivityResult, so it must not collide with the other three.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation cannot animate and instead sets startRefreshWhenActionReady for the
     * menu to pick up.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * The view references are looked up lazily by the setters below; titleView and seekBar are
     * cleared in onStop, and titleView also in playTrack, so the next update looks them up again.
     */
    private TextView titleView;

    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int swatchColor;

    /**
     * Stays -1 until onCreate picks the default color.
     */
    int defaultColor = -1;

    /**
     * Last text given to setTitleText, kept even if the title view was missing so
     * onSaveInstanceState can store it; the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    private int displayRotation = -1;
    private boolean configChanging;

    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts it, and the flag is saved in the instance state so a
     * recreated screen starts the animation once its menu is built.
     */
    private boolean startRefreshWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * When true, whichever of onServiceConnected and refreshList reaches it first with a playlist
     * and a service calls playTrack(0) under its own conditions and clears it, so the resume
     * happens at most once; onCreate resets it to false.
     */
    private boolean resumeAfterLoad;

	/**
	 * This screen's playlist; it may be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded or expanded instance in
	 * PlaylistManagerReceiver, so code must read the field each time rather than hold a copy.
	 */
	private Playlist playlist;
    /**
     * True when the track resource arrays must go through the playlist manager instead of being
     * used as they are; it decides between loadPlaylist and an immediate build in onCreate, and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSession cacheServiceRef;
    private PlayerType playbackMode = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when the playback service connects and cleared only in onDestroy; onServiceDisconnected
     * clears serviceBound but leaves this reference, so a non-null value does not by itself mean
     * the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is in progress; onStart and playTrack
     * set it, and onStop resets it together with serviceBound, but only when the binding had
     * completed.
     */
    private boolean serviceBinding = false;
    /**
     * Connection for the playback service: on connect it stores the service, refreshes the seek
     * bar and blinker, then decides whose playlist instance both sides will share before restoring
     * the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's serviceReference yields the running service instance; the cast assumes
            // the binding came from AudioService, which the intents in onStart and playTrack
            // target.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The seek bar stays disabled until audioService is set, so it is refreshed as soon as
            // the connection arrives.
            updateSeekBar();

            // A service that is already paused when the screen binds gets the blinking time
            // display straight away, as a Paused broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (refreshBlinker != null) {
                    refreshBlinker.start();
                }
            }

            // Three outcomes: an empty service gets this screen's playlist; a service holding an
            // equivalent playlist (isSameAs) lends its instance so both sides share one current
            // index and state; a service holding a different playlist is left alone, so playback
            // started elsewhere is not replaced.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    // No current playlist. Set this tab's playlist as the current one, with
                    // autoplay off.

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {

                    // The service already holds this tab's playlist, so use its instance.

                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Rebinding the adapter to the shared instance makes the row indicators follow
                    // the service's current index instead of the old local copy.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }

                if (resumeAfterLoad) {
                    playTrack(0);
                    resumeAfterLoad = false;
                }
            }

            // The indicators show the stored preference values, not the service's modes, so the
            // preferences decide how the buttons look.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service: once it arrives, the cache file is requested and a fresh
     * CacheSyncTask reconciles the row indicators with the cache contents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // Hands the service this screen's cache file name before the sync task starts querying
            // contains and getItem for the playlist's uris.
            audioCacheService.requestCacheFile("Audio272248_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be assigned before
            // execute runs doInBackground; onStop cancels the task and drops the reference to it.
            cacheSyncTask.activity = Audio272248.this;
            cacheSyncTask.execute();
        }

        // Only the flag and cacheServiceRef are cleared; audioCacheService keeps its last
        // reference, and code using it checks for null rather than for the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    /* Task to sync the cache data and the visual indicators.
     */

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs on a background thread over every playlist row: it marks downloaded entries whose file
     * is gone as not downloaded, optionally starts queued downloads, and aligns the PLAYING,
     * STREAMING and PAUSED states with the service's actual playback. It reads activity fields
     * without locking, returns whether any entry changed, and onPostExecute redraws the list only
     * in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio272248 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true on any status or download-flag write to the cache service, so
            // onPostExecute knows whether a redraw is needed.
            boolean indicatorChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, validateCacheFiles is false, so found below is false for
                // every downloaded entry and each one is marked not downloaded; for example, three
                // downloaded tracks with the cache off all lose their downloaded flag on this
                // pass.
                boolean validateCacheFiles = CacheSettings.isCacheEnabled();
                boolean manageActiveItems = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, steps 1 to 3 run; without it, only the file check of
                // step 1 runs, because the playback state cannot be read.
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, current is the empty item, so
                    // isCurrent below is computed against it rather than against a track from a
                    // different list.
                    AudioItem current = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // 1. Mark items whose cached file is missing as not downloaded.

                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        // Checked once per row so that onStop's cancel(true) ends the walk early
                        // instead of after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // found needs caching enabled, a non-empty uri and an existing
                                    // file at the path the cache service derives from that uri;
                                    // any failing part counts as a missing file.
                                    boolean found = validateCacheFiles &&
                                            activity.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!found) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        indicatorChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // 2. Queue items marked QUEUED, and mark items that claim to be
                                //    playing or streaming but aren't the current track as STOPPED.

                                if (manageActiveItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A row still marked as playing or streaming after playback
                                    // moved to another track or playlist is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playlistMatches || !isCurrent) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            indicatorChanged = true;
                                        }
                                    }
                                }
                            }

                            // 3. The current track of the current playlist gets the service's state.

                            if (playlistMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        indicatorChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        indicatorChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    indicatorChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only the file check of step 1, with the same rules for
                    // found.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean found = validateCacheFiles &&
                                            activity.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!found) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        indicatorChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(indicatorChanged);
        }

        /**
         * Runs on the UI thread after the walk; a task cancelled in onStop skips the redraw, and
         * an unchanged result avoids rebinding every row.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean indicatorChanged = result.booleanValue();
            if (!isCancelled()) {
                // 4. Update the indicators.

                if (indicatorChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Blinks the current time while playback is paused.
	private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
                blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Phase of the blink: true means the next tick shows the time, false means it hides it.
	 */
	private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted to it, such as the dialog work in showTrackInfo, run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second: it copies the position to the seek bar and time label, with
     * -1 shown as 0:00, and reposts itself only while the service reports playing, so the chain
     * ends by itself after a pause or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
                if (seekBar != null) {
	                int position = audioService.getPosition();
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
	                } else {
	                    seekBar.setProgress(position);
	                    setCurrentTimeText("0:00");
	                }

	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
				}
            }
		}
	};

	/**
	 * A missing view is ignored silently, so callers may update the time before the controls are
	 * inflated.
	 */
	private void setCurrentTimeText(String text) {
		// Look the view up again if it isn't known yet.

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total duration label.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored before the view lookup so the text survives in the instance state even
	 * when no title view exists.
	 */
	private void setTitleText(String text) {
		statusText = text;

		// The view reference is cleared in onStop() and playTrack(); look it up again if needed.

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Treats a missing TelephonyManager as a phone and reports false only for PHONE_TYPE_NONE; the
	 * result hides the ringtone menu entry and blocks ringtone setting in setItemAs.
	 */
	private boolean hasTelephony() {
	    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * These flags start true and are only read; the first four each gate both adding their context
	 * menu entry and handling it in onContextItemSelected, while shareOptionEnabled gates the
	 * options menu share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Carry a set-as request across the rationale dialog, the system permission prompt or the
     * write-settings screen, which all answer asynchronously; the request code names the sound
     * type and the second value is the playlist position of the track, and -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to open the system screen that grants write-settings access for this package;
     * the result comes back in onActivityResult under PERMISSION_REQUEST_CODE_WRITE_SETTINGS,
     * which resumes the request from the pending fields, while declining or cancelling here clears
     * them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        String rationale = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                rationale,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonNumber) {
                    switch (buttonNumber) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Permission not granted. Clear pending variables.

                            pendingRequestCode = -1;
                            pendingPermissionType = -1;

                            break;
                    }
                }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)  {
                        // Permission not granted. Clear pending variables.

                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound: with storage permission already granted it calls setItemAs
     * at once and clears the pending fields; otherwise it either shows a rationale first or asks
     * directly, and onRequestPermissionsResult finishes the job with the pending track position.
     * For example, choosing Alarm on row 2 with permission granted calls setItemAs(2, TYPE_ALARM).
     */
    private void requestStoragePermissionAndSet(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        // Ask for permission to write to external storage.

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonNumber) {
                                switch (buttonNumber) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since it was
                                        // assigned on entry and only the negative or cancel paths
                                        // reset it.
                                        ActivityCompat.requestPermissions(Audio272248.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission not granted. Clear pending variables.

                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)  {
                                // Permission not granted. Clear pending variables.

                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system prompt is shown directly and the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted. Do the storage operation using the real request code.
            // Clear pending variables.

            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setItemAs(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setItemAs(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM_SOUND:
                    setItemAs(permissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves both buttons and switches on the button id, while back or
     * outside taps reach the cancel listener; each caller clears the pending request in both the
     * negative and cancel paths.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

	/**
	 * index is a playlist position and type one of the three RingtoneManager types. The work
	 * itself is delegated to SetRingtoneService with the item, the playlist folder and the type,
	 * and a toast explains each refusal: no mounted external storage, no playlist, an invalid
	 * position, a live stream, or a ringtone on a device without telephony.
	 */
	private void setItemAs(int index, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
    		AudioItem item = null;
    		if (playlist != null) {
	    		if (playlist.isValidIndex(index)) {
	    			item = playlist.getItem(index);
	    		}

	    		if (item != null) {
	    			if (item.type.isLiveStream()) {
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    			} else {
                        boolean phone = hasTelephony();
                        // Notification and alarm sounds are still allowed without telephony; only
                        // the ringtone is refused.
                        if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
			    			Intent intent = new Intent(this, SetRingtoneService.class);
			    			intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    			intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Track info dialog state, kept in fields and written to the instance state so the dialog can
	 * be rebuilt with the same text and scroll position after recreation; trackInfoItem is
	 * non-null while a metadata fetch for it is pending.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value, so callers must pass one of those constants.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds the screen in a fixed order: the control bar is inflated and wired first, then the
	 * list, then saved fields are restored before the playlist source is chosen, because the
	 * restored track info state decides how fresh a loaded playlist must be. Ads and colors are
	 * applied last, once every view they touch exists.
	 */
	@Override
    public void onCreate(Bundle state) {
		super.onCreate(state);

		setToolbarTitle(R.string.Audio272248_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of a
            // replacement id set on the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controlView = musicControls.inflate();
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

	    // recyclerView is used without a null check, so the layout must provide R.id.recycler.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // Restore saved fields.

		boolean restored = false;

        if (state != null) {
	        showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = state.getString("LastBad7Html");
		    trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
		    // restored is true when a track info fetch was in progress or the info dialog was
		    // showing, and it forces the playlist load below to use a maximum age of 0.
		    restored = trackInfoItem != null ? true : showingTrackInfo;
		    trackInfoTitle = state.getString("TrackInfoTitle");
		    trackInfoAlbum = state.getString("TrackInfoAlbum");
		    trackInfoArtist = state.getString("TrackInfoArtist");
		    trackInfoYear = state.getString("TrackInfoYear");
		    trackInfoShoutcast = state.getString("TrackInfoShoutcast");
		    trackInfoDescription = state.getString("TrackInfoDescription");
		    trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
		    statusText = state.getString("StatusText");

		    if (statusText != null) {
			    setTitleText(statusText);
		    }

			startRefreshWhenActionReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		resumeAfterLoad = false;

		// When the manager is already loading, nothing new is requested and the playlist arrives
		// through the receiver; otherwise an expandable playlist is loaded from the saved file and
		// a plain one is built at once from the resource arrays.
		if (!Audio272248_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272248_track_types, R.array.Audio272248_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load right away when track info is being shown; otherwise accept a saved
                // playlist up to a day old.

                long intervalMillisecs = showingTrackInfo || restored ? 0 : 86400000L;
                loadPlaylist(intervalMillisecs);
            } else {
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			    // expandPlaylist builds its playlist with the same key, source, modes and class
			    // name, so both construction paths describe the playlist the same way.
			    expander.key = "Audio272248/playlist_755302_544913_272248";
			    Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio272248_track_files,
								    R.array.Audio272248_track_titles,
								    R.array.Audio272248_track_descriptions,
								    R.array.Audio272248_track_types);
			    withResources.source = Playlist.PlaylistSource.AUTOMATIC;
			    withResources.shuffleMode = loadShuffleMode();
			    withResources.repeatMode = loadRepeatMode();
			    withResources.className = getClass().getName();
			    playlist = withResources.build();
			    refreshList();
            }
		} else {
			// A fresh start recomputes the expandable flag, but a recreated screen keeps the
			// restored flags so the refresh action stays as it was.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272248_track_types, R.array.Audio272248_track_files);
	            needRefreshAction = playlistExpandable;
            }

            // Show the refresh animation while the playlist is being expanded.

            if (Audio272248_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
		}

	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, bannerLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE asks applyColorTheme to use the toolbar theme; onToolbarSwatchReady may
        // later repaint with the swatch text color.
        applyColorTheme(Color.WHITE);
	}

	/**
	 * Uri of the last live stream whose metadata fetch failed, saved in the instance state;
	 * isHtmlChanged compares against it to avoid fetching the same address again. Declared
	 * volatile, so a write from any thread is visible to the others.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * True only for a non-null value that differs from lastTrackInfoHtml: with lastTrackInfoHtml
	 * "a", the value "a" gives false and "b" gives true, and null gives false.
	 */
	private boolean isHtmlChanged(String html) {
		return html != null && !html.equals(lastTrackInfoHtml);
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called from fetch callbacks, so all view and dialog work is posted to the handler; the
	 * pending task and item are cleared first so the progress dialog's cancel listener no longer
	 * has anything to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogTrackInfoProgress);

                    String newline = System.getProperty("line.separator");
                    boolean haveMetadata = metadata != null && metadata != TrackMetadata.empty();
                    if (haveMetadata) {
                        // For example, item title "Radio A" and song title "Song B" give "Radio
                        // A", a blank line, then "Song B", using the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Listener figures come from the metadata object and are formatted through
                        // string resources, one fact per line, starting with the online or offline
                        // status.
                        trackInfoShoutcast = (
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate, metadata.bitrate)
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked unconditionally here, so onPrepareDialog
                    // hides those sections for dialogs opened through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);
                    isHtmlChanged(item.uri);
                }
            });
        }
	}

    /**
     * Called by PlaylistAdapter for a long-pressed row; each entry uses its action as group id and
     * trackIndex as item id, which is how onContextItemSelected gets the row back. A missing
     * playlist or invalid row produces no entries, and a null item gets a generic header and no
     * track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
    	if (playlist == null) {
    		return;
	    }

    	if (!playlist.isValidIndex(trackIndex)) {
    		return;
	    }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
	        menu.add(ContextMenuTrackInfo, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

    	// The ringtone entry also needs telephony, unlike the notification and alarm entries.
    	if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(ContextMenuRingtone, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled) {
			menu.add(ContextMenuNotificationSound, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(ContextMenuAlarmSound, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

        if (shareMenuEnabled) {
            menu.add(ContextMenuShare, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics hooks report the activity title resource and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272248_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Routes the control bar's buttons by view id. Play hands this playlist to the service and
	 * starts its current index; prev and next go to the service only when it holds this playlist,
	 * and otherwise just move the local cursor and redraw the highlighted row without playing.
	 * Play, pause and stop do nothing until the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

        if (id == R.id.play) {
    	    if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A missing playlist falls back to index 0; PLAYER_TYPE 0 matches the value sent
                // when binding in onStart.
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
	    } else if (id == R.id.prev) {
		    if (isPlayingCurrentPlaylist()) {
			    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
		    } else {
			    if (playlist != null) {
				    playlist.previous();

                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
	                }
                } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
	    } else if (id == R.id.next) {
		    if (isPlayingCurrentPlaylist()) {
			    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		    } else {
			    if (playlist != null) {
				    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
			    } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
	    } else if (id == R.id.indicator_shuffle) {
		    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference
		    // rather than the playlist field.
		    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
			    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
	    } else if (id == R.id.indicator_repeat) {
		    // Repeat cycles ONE_TRACK to ALL_TRACKS to OFF and back to ONE_TRACK, each step with a
		    // confirming toast.
		    Playlist.RepeatMode repeatMode = loadRepeatMode();
		    switch (repeatMode) {
			    case ONE_TRACK:
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				    break;
			    case ALL_TRACKS:
				    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				    break;
			    case OFF:
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				    break;
			    default:
				    break;
		    }
	    }
    }

    /**
     * The managed dialog system calls this once per id and reuses the dialog until removeDialog;
     * showTrackInfo and the error paths remove the progress dialog, so the next request gets a
     * fresh one. Closing the info dialog by OK or cancel clears showingTrackInfo so it is not
     * rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    ProgressDialog progressDialog;

	    switch (id) {
        case DialogTrackInfo:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setIcon(0)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int id) {
						    showingTrackInfo = false;
					    }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    showingTrackInfo = false;
					    }
				    })
				    .create();
            break;

		case DialogTrackInfoProgress:
		    progressDialog = new ProgressDialog(this);
		    dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        // Cancelling while waiting stops the running task, forgets the item and removes the
	        // dialog; with no task recorded, the cancel only dismisses the dialog.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
			        if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
				        trackInfoItem = null;
				        removeDialog(DialogTrackInfoProgress);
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

	/**
	 * Runs before every show. The info branch fills each section from the trackInfo fields and
	 * hides heading, rule and text together when a value is empty; the progress branch starts the
	 * fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        switch (id) {
        case DialogTrackInfo:
			if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
			        // An empty or missing title shows the track_has_no_title string rather than a
			        // blank header.
			        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        titleView.setText(trackInfoTitle);
			        } else {
				        titleView.setText(getString(R.string.track_has_no_title));
			        }
		        }

                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
		        View artistHeadingLine = (View)trackInfoView.findViewById(R.id.artist_line);
		        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        if (artistHeading != null) {
				        artistHeading.setVisibility(View.VISIBLE);
			        }
			        if (artistHeadingLine != null) {
				        artistHeadingLine.setVisibility(View.VISIBLE);
			        }
			        if (artistView != null) {
				        artistView.setText(trackInfoArtist);
				        artistView.setVisibility(View.VISIBLE);
			        }
		        } else {
			        if (artistHeading != null) {
				        artistHeading.setVisibility(View.GONE);
			        }
			        if (artistHeadingLine != null) {
				        artistHeadingLine.setVisibility(View.GONE);
			        }
			        if (artistView != null) {
				        artistView.setVisibility(View.GONE);
			        }
		        }

                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
		        View albumHeadingLine = (View)trackInfoView.findViewById(R.id.album_line);
		        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        if (albumHeading != null) {
				        albumHeading.setVisibility(View.VISIBLE);
			        }
			        if (albumHeadingLine != null) {
				        albumHeadingLine.setVisibility(View.VISIBLE);
			        }
			        if (albumView != null) {
				        albumView.setText(trackInfoAlbum);
				        albumView.setVisibility(View.VISIBLE);
			        }
		        } else {
			        if (albumHeading != null) {
				        albumHeading.setVisibility(View.GONE);
			        }
			        if (albumHeadingLine != null) {
				        albumHeadingLine.setVisibility(View.GONE);
			        }
			        if (albumView != null) {
				        albumView.setVisibility(View.GONE);
			        }
		        }

                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
		        View yearHeadingLine = (View)trackInfoView.findViewById(R.id.year_line);
		        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        if (yearHeading != null) {
				        yearHeading.setVisibility(View.VISIBLE);
			        }
			        if (yearHeadingLine != null) {
				        yearHeadingLine.setVisibility(View.VISIBLE);
			        }
			        if (yearView != null) {
				        yearView.setText(trackInfoYear);
				        yearView.setVisibility(View.VISIBLE);
			        }
		        } else {
			        if (yearHeading != null) {
				        yearHeading.setVisibility(View.GONE);
			        }
			        if (yearHeadingLine != null) {
				        yearHeadingLine.setVisibility(View.GONE);
			        }
			        if (yearView != null) {
				        yearView.setVisibility(View.GONE);
			        }
		        }

                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastHeadingLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        if (shoutcastHeading != null) {
				        shoutcastHeading.setVisibility(View.VISIBLE);
			        }
			        if (shoutcastHeadingLine != null) {
				        shoutcastHeadingLine.setVisibility(View.VISIBLE);
			        }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
		        } else {
			        if (shoutcastHeading != null) {
				        shoutcastHeading.setVisibility(View.GONE);
			        }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
		        }

                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
		        View descriptionHeadingLine = (View)trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			        if (descriptionHeading != null) {
				        descriptionHeading.setVisibility(View.VISIBLE);
			        }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description is laid out;
						// scrolling before layout would have no content height to move through.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
                        }
					}
		        } else {
			        if (descriptionHeading != null) {
				        descriptionHeading.setVisibility(View.GONE);
			        }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

	    // Chooses the fetch by item kind: a live stream at a new address gets its metadata from
	    // HtmlFetchTask, a live stream already tried shows at once with empty metadata, an asset
	    // is read through a file descriptor, and any other item is read from its uri by
	    // StreamTrackInfoTask.
	    case DialogTrackInfoProgress:
		    final AudioItem item = trackInfoItem;

		    if (item != null) {
			    if (item.type.isLiveStream()) {
			        if (isHtmlChanged(item.uri)) {
				        // trackInfoItem stays set while the fetch runs, which keeps it in the
				        // instance state until showTrackInfo clears it when the result arrives.
				        trackInfoItem = item;
				        HtmlFetchTask.LoadCallback listener = new HtmlFetchTask.LoadCallback() {
					        public void onLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

					        // The task then calls onLoaded with empty metadata, which opens the dialog.
					        public void onError(String html, int code) {
                                // Remember the failed address so it isn't fetched again.
                                lastTrackInfoHtml = item.uri;
                            }
				        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
				        task.execute(new String[]{item.uri});
			        } else {
					    showTrackInfo(item, TrackMetadata.empty());
				    }
			    } else {
				    trackInfoItem = item;
			        TrackInfoCallback listener = new TrackInfoReadyListener(this, item);

			        if (item.isAsset()) {
				        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
				        trackInfoTask = task;
				        try {
					        String path = item.uri;
					        String folder = playlist != null ? playlist.folder : null;
					        // The playlist folder prefixes asset paths: folder "music" and uri
					        // "a.mp3" open "music/a.mp3", while a null or empty folder opens
					        // "a.mp3" directly.
					        if (folder != null && !"".equals(folder)) {
					        	path = folder + "/" + path;
					        }

					        // openFd throws IOException when the asset is missing or stored
					        // compressed; the catch clears the pending fetch, removes the progress
					        // dialog on the handler and shows the uri in a toast.
					        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
					        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
				        } catch (IOException e) {
				        	e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogTrackInfoProgress);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
			        } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
			    }
			} else {
                // No item was recorded, so the progress dialog is removed and an error toast shown
                // instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogTrackInfoProgress);
                            Toast.makeText(Audio272248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
			break;
		}
	}

	/**
	 * Reuses one Toast so quick successive messages replace its text instead of queueing; null or
	 * empty text shows nothing. It serves both mode confirmations and failed asset uris.
	 */
	private void showToast(String url) {
		if (url != null && url.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio272248.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(url);
				toast.show();
			}
		}
	}

	/**
	 * The item id is the row's playlist position and the group id the action, as built in
	 * onCreateContextMenu; an id of -1 is left to the superclass. Each known group reports the
	 * selection as handled even when a null playlist or service means nothing happened.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
            case ContextMenuRingtone:
	            if (ringtoneMenuEnabled) {
	            	// Sound setting is a two-step chain: write-settings access first, then storage
	            	// permission. For example, Ringtone on row 5 without write access opens the
	            	// settings screen, and on return onActivityResult calls
	            	// requestStoragePermissionAndSet(1, 5).
	            	if (canWriteSettings()) {
		            	requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_RINGTONE, position);
		            } else {
		            	requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, position);
		            }
				}
                break;
            case ContextMenuNotificationSound:
	            if (notificationMenuEnabled) {
	            	if (canWriteSettings()) {
		            	requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
		            } else {
		            	requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
		            }
				}
                break;
            case ContextMenuAlarmSound:
	            if (alarmMenuEnabled) {
	            	if (canWriteSettings()) {
	            		requestStoragePermissionAndSet(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, position);
	            	} else {
	            		requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_SET_ALARM_SOUND, position);
	            	}
				}
                break;
            case ContextMenuShare:
                if (shareMenuEnabled) {
                    // The share text comes from describeNowPlaying, with the app name as the
                    // fallback message; a missing item or playlist shows an error toast and no
                    // share sheet.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
		                    String nowPlaying = describeNowPlaying(item);
		                    if (nowPlaying.length() == 0) {
			                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
		                    }

                    		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio272248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio272248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ContextMenuDownloadNow:
            case ContextMenuDownload: {
	            if (playlist == null) {
		            break;
	            }

                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    String path = item.uri;
		            // Only the Download Now group asks for autoplay; when the cache service is not
		            // bound, the same request goes to it as a start intent carrying the uri and
		            // the autoplay flag.
		            boolean autoplay = menuItem.getGroupId() == ContextMenuDownloadNow;
                    if (audioCacheService != null) {
	                    audioCacheService.download(path, false, autoplay);
                    } else {
                        Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", path);
                        intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
                        startService(intent);
                    }
                    if (autoplay) {
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
			    }
			    break;
            }
			case ContextMenuCancel:
	            if (playlist == null) {
		            break;
	            }

	            if (audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
	            }
                break;
		    case ContextMenuTrackInfo:
		    	if (playlist != null) {
		    		AudioItem itemInfo = playlist.getItem(position);
		    		if (itemInfo != null) {
			    		itemInfo.type.isLiveStream();
			    		// Recording the item and showing the progress dialog is what starts the
			    		// fetch, since onPrepareDialog reads trackInfoItem.
			    		trackInfoItem = itemInfo;
                        showDialog(DialogTrackInfoProgress);
                    }
		    	}
		    	break;
		    case ContextMenuPlay:
		    case ContextMenuResume:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
			    break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current index; other rows are ignored.
			case ContextMenuPause:
				if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
					if (playlistMatches && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case ContextMenuStop:
				if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
					if (playlistMatches && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// On the current row the service seeks to 0 and the cached progress is reset; on
			// another row only the cached progress is reset, which needs the cache service. The
			// list is redrawn only when something was reset.
			case ContextMenuReset:
				if (audioService != null && playlist != null) {
					boolean invalidate = false;
                    boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

                        if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        invalidate = true;
                    } else if (audioCacheService != null) {
	                    audioCacheService.setProgress(playlist.getUri(position), 0);
	                    invalidate = true;
                    }

					if (invalidate) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
					}
                }
				break;
		    // Deletes through the bound cache service, or through a start intent when it is not
		    // bound.
		    case ContextMenuDeleteDownloadedFile:
			    if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item != null) {
                    if (audioCacheService != null) {
	                    audioCacheService.deleteCacheFile(item.uri);
                    } else {
	                    Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                    intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
	                    startService(intent);
                    }
				}
				break;
		    default:
		        // Unknown groups go straight to the superclass without the handled flag.
		        return super.onContextItemSelected(menuItem);
		    }
		} else {
			handled = false;
		}

		return handled || super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the share or status line: the title, then artist, album and year in parentheses
	 * joined by commas, then the uri when the item is remote; without a title the uri alone is
	 * used. For example, title "T", album "B" and year "Y" give "T (B, Y)". The result is wrapped
	 * in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			} else {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					String text = title + " (";
					if (haveArtist) {
						text += artist;

						if (haveAlbum) {
							text += ", " + album;
						}

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;

						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					nowPlaying = text + ")";
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Keys written here must match those read in onCreate; the playlist itself is not stored,
	 * because onCreate reloads or rebuilds it.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        state.putString("LastBad7Html", lastTrackInfoHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog's scroll view only while the dialog is
		// showing; otherwise no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
            View descriptionHeading = (View)trackInfoView.findViewById(R.id.scrollview);
            if (descriptionHeading != null) {
			    trackInfoScrollY = descriptionHeading.getScrollY();
			    state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Keeps the share action pinned to the action bar when enabled, and keeps the refresh item
	 * only when needRefreshAction is set, capturing it so a refresh requested before the menu
	 * existed can start its animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and ticks the submenu entries that match the stored shuffle
	 * and repeat modes; a repeat mode outside the three known values ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleModeItem != null) {
	        SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
	        if (shuffleModeMenu != null) {
			    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			    int id;
			    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				    id = R.id.shuffle_mode_off;
                } else {
				    id = R.id.shuffle_mode_on;
			    }

		        MenuItem mi = shuffleModeMenu.findItem(id);
		        if (mi != null) {
			        mi.setChecked(true);
		        }
	        }
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	    if (repeatModeItem != null) {
	        SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
	        if (repeatModeMenu != null) {
		        Playlist.RepeatMode repeatMode = loadRepeatMode();
		        int id;
		        switch (repeatMode) {
			        case ALL_TRACKS:
				        id = R.id.repeat_mode_all;
				        break;
			        case OFF:
				        id = R.id.repeat_mode_off;
				        break;
			        case ONE_TRACK:
				        id = R.id.repeat_mode_single;
				        break;
			        default:
				        id = R.id.repeat_mode_off;
				        break;
		        }

		        MenuItem mi = repeatModeMenu.findItem(id);
		        if (mi != null) {
			        mi.setChecked(true);
		        }
		    }
	    }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries set the mode but report unhandled so the superclass also sees them, and
	 * repeat entries fall through to the superclass when there is no playlist. Refresh saves the
	 * list position before expanding the playlist again, so refreshList can scroll back to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.refresh:
			savePosition();
			expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

        case R.id.share:
            AudioItem item;
            String nowPlaying = "";

            // The service's now-playing text wins when it has a track; its no_track text counts as
            // empty, and a remote current item adds its uri. Without a track the local current
            // item is described instead, and the app name is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                } else {
                    nowPlaying = getString(R.string.listening_to, nowPlaying);
                }

                item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item = playlist.getCurrentItem();
                    nowPlaying = describeNowPlaying(item);
                }
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Negative positions are ignored; any other position plays the tapped row.
	 */
	@Override
	public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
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

	/**
	 * primaryColor goes to the play, pause, previous and next buttons and the text labels;
	 * accentColor, the theme's secondary color or the primary one when no toolbar theme resolves,
	 * goes to the shuffle and repeat buttons, which updateShuffleIndicator and
	 * updateRepeatIndicator later repaint in primary when a mode is on.
	 */
	private void applyColorTheme(int color) {
        // White (-1) means no color was given, so take it from the toolbar theme.

        if (color == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

	/**
	 * A non-white swatch becomes the control bar background; the swatch text color then recolors
	 * the controls, and a white text color falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchText) {
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyColorTheme(swatchText);
    }

    /**
     * Ignores every broadcast unless the service holds a playlist matching this one, so playback
     * of another playlist does not drive these controls. A state change updates buttons, blinker,
     * seek bar and title, then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
	                        setTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and resets the time to 0:00 before
                        // playback actually starts.
                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && refreshBlinker != null) {
                            refreshBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
						    seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (currentTimeView != null && refreshBlinker != null) {
						  refreshBlinker.stop();
						  currentTimeView.setVisibility(View.VISIBLE);
					    }

                        // A stopped service blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					        setTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();

			            updatePlayPauseButtons(true);

						if (currentTimeView != null && refreshBlinker != null) {
			                refreshBlinker.stop();
			                currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
	                    updatePlayPauseButtons(false);

                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }

            	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                    String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text arriving while the service is
                    // stopped is dropped if the title is not already no_track, matching the
                    // Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                    nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
	                    AudioService.PlaybackState state = audioService.getPlaybackState();
	                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    nowPlayingText = "";
                        }
                    }

                    setTitleText(nowPlayingText);
                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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
	 * Binds the playback service only when neither bound nor binding, and registers each receiver
	 * only if its field is null; onStop undoes each of these and nulls the receiver fields, so the
	 * next start registers them again.
	 */
	@Override
	protected void onStart() {
	    super.onStart();

	    playbackMode = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	    }

	    if (!cacheServiceBound) {
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }

	    if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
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

	    if (setRingtoneReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
			    registerReceiver(setRingtoneReceiver, intentFilter);
            }
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
			    registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the playback connection arrives this leaves the seek bar disabled;
        // onServiceConnected refreshes it again.
        updateSeekBar();
	}

    /**
     * Handles the playlist manager's results: a loaded playlist is adopted and saved, a playlist
     * the manager could not load triggers an expansion, an expanded playlist is adopted and stops
     * the refresh animation, and an expansion error also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

	        if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: false without a service, true when the
				// service has no playlist or an equivalent one, false when it holds a different
				// one. Only when true is the new instance handed to the service.
				boolean playlistIsCurrent = !(audioService == null || (audioService.getPlaylist() != null &&
									!audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio272248_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored preference modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

					refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

					if (playlistIsCurrent) {
				        audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
				    }

                    updateSeekBar();

			        if (audioService != null) {
			            if (isPlayingCurrentPlaylist()) {
		                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			                    if (refreshBlinker != null) {
				                    refreshBlinker.start();
                                }
		                    }
                        }
                    }
				}
			} else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // A fresh expansion follows, which also starts the refresh animation.
			    expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsCurrent = !(audioService == null || (audioService.getPlaylist() != null &&
					                       !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio272248_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

					refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistIsCurrent) {
				        audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
			        }
				}

				stopRefreshAnimation();
	        } else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusText = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
	            if (statusText != null) {
	   			    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
	   			    // effect.
	   			    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
				    switch (playlistStatus) {
				    default:
				        break;
				    case ERROR_EXPANDING:
                        stopRefreshAnimation();
					    break;
				    }
				}
            }
		}
	}

	/**
	 * The parameter shadows the field, and the equality test reads the field while the rest uses
	 * the parameter; callers pass the field, so both are the same instance. If the service holds a
	 * different playlist the method returns without touching the service; if it holds an
	 * equivalent but unequal one, the current track is carried over before the playback state is
	 * copied and the service gets this instance. A service without a playlist simply receives it.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // Only a playlist matching the service's one can take over its position.

                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Determine which item to play. Check the current index and match it
                    // to the current item; if that fails, check the URL.

	                int trackIndex = servicePlaylist.getCurrentIndex();
	                // The service's index is kept when its item is still the service's current
	                // item; otherwise this playlist is searched for that item, then for its uri.
	                // For example, if the service is at index 4 but index 4 now holds another
	                // track, and the current track sits at 7 here, the index becomes 7.
	                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
		                AudioItem currentItem = audioService.getCurrentItem();
		                if (currentItem != null) {
			                trackIndex = playlist.indexOf(currentItem);
			                if (trackIndex == -1) {
				                trackIndex = playlist.indexOf(currentItem.uri);
			                }
	                    } else {
		                    trackIndex = -1;
	                    }
	                }

	                // A track not found stays -1, and setCurrentIndex is skipped unless
	                // isValidIndex accepts the value, leaving the current index unchanged.
	                if (playlist.isValidIndex(trackIndex)) {
	                    playlist.setCurrentIndex(trackIndex);
	                }
				}

				// Take over the playback state of the service.

				playlist.playbackState = audioService.getPlaybackState();
            }

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap the playlist. It then scrolls to the row saved by savePosition and, if
	 * resumeAfterLoad is set, starts the first track only when the service is stopped or is paused
	 * on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272248));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
                }
	        }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the first track if playback was to resume after loading.

            if (resumeAfterLoad && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                resumeAfterLoad = false;
            }
        }
	}

    /**
     * The local current index is set first, but the item is taken from the adapter, and nothing is
     * sent unless both it and the service exist. The service gets this playlist and a play intent
     * for the index; titleView is cleared so the next title update looks it up again, and a lost
     * binding is restored with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
	            serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
	            updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service holds this
     * playlist; then the maximum is the duration, -1 positions and durations show as 0:00, the
     * once-a-second updater starts if playing, and user drags seek the service.
     */
    private void updateSeekBar() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
		    if (audioService != null && isPlayingCurrentPlaylist()) {
			    seekBar.setEnabled(true);
			    if (audioService.hasTrack()) {
				    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
	                }

				    int currentTime = audioService.getPosition();
				    if (currentTime != -1) {
					    seekBar.setProgress(currentTime);
					    setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
				    }

				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000);
				    }
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the service's;
						// setProgress calls from the updater arrive with fromUser false.
						if (fromUser) {
							if (audioService != null) {
                                if (Audio272248.this.isPlayingCurrentPlaylist()) {
	                               audioService.seekTo(progress);
                                }

	                            setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
		    } else {
		    	seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button shows only when playback is on and the service holds this playlist;
	 * otherwise the play button shows. For example, playing true with another playlist in the
	 * service still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless a save is already running,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops view
     * references, then stops the refresh animation and the blink with the time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

	    if (playlistExpandable) {
		    if (!Audio272248_PlaylistManager.isSaving(this)) {
		    	savePlaylist();
	        }
	    }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

	    if (serviceBound) {
	        unbindService(playbackConnection);
		    serviceBound = false;
			serviceBinding = false;
	    }

	    if (cacheServiceBound) {
	        unbindService(cacheConnection);
	        cacheServiceBound = false;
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

	    titleView = null;
	    seekBar = null;

	    stopRefreshAnimation();
	    if (refreshBlinker != null) {
	        refreshBlinker.stop();
	    }
	    if (currentTimeView != null) {
	        currentTimeView.setVisibility(View.VISIBLE);
	    }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's state
     * name and current index, into this activity's preferences; refreshList reads listIndex back.
     * commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Use the first fully visible row, or the top one if none is.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	@Override
    protected void onPause() {
        super.onPause();

        savePosition();

	    configChanging = false;
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
	    configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

	/**
	 * Stops any pending metadata fetch and drops the service reference; the bindings were already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
	 * status: EXPANDED expands again, SAVED reloads a copy up to a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
	        AdManager.refresh();

	        PlaylistStatus status = Audio272248_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
		        loadPlaylist(86400000L);
		    }
		}
	}

	@Override
    protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

    /**
     * Returning from the write-settings screen continues a pending request with the storage
     * permission step; if access is still denied the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionType);
                }
            } else {
                // Permission not granted. Clear pending variables.

                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Finishes the storage permission step for the pending track position; an empty result array,
	 * which the platform delivers when the request is interrupted, sets nothing. The pending
	 * fields are cleared for every request code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case (PERMISSION_REQUEST_CODE_SET_RINGTONE): {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}
			case (PERMISSION_REQUEST_CODE_SET_NOTIFICATION_SOUND): {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			}
			case (PERMISSION_REQUEST_CODE_SET_ALARM_SOUND): {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setItemAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * The playlist travels to the manager through its static holder rather than the intent, so
	 * setCurrentPlaylist must run before the service starts; the PLAYLIST_SAVED broadcast is
	 * received but ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.SAVE", null, this, Audio272248_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272248_playlist.json");
		Audio272248_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a maximum age of 86,400,000
     * ms is 24 hours, and 0 is passed when restoring track info.
     */
    private void loadPlaylist(long intervalMillisecs) {
	    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.LOAD", null, this, Audio272248_PlaylistManager.class);
	    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272248_playlist.json");
	    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMillisecs);
	    startService(intent);
    }

	/**
	 * Puts a playlist built without resource arrays, carrying the screen's key, modes and class
	 * name, into the static holder and sends the resource array ids to expand, asking the manager
	 * to save afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272248_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272248/playlist_755302_544913_272248";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio272248_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272248_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272248_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272248_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272248_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272248_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

	    startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
	    if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
		    startRefreshWhenActionReady = false;
		} else {
			startRefreshWhenActionReady = true;
		}
    }

    /**
     * Also clears the pending flag, so a menu built later does not start an animation that already
     * ended.
     */
    private void stopRefreshAnimation() {
	    if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startRefreshWhenActionReady = false;
    }

    /**
     * Reads the stored mode name, defaulting to OFF; an unknown stored name makes valueOf throw.
     * The fallback to the playlist, then the service, then OFF applies only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

	    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
		    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    }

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

    /**
     * Applies the mode to the service and the playlist, repaints the indicator and stores the name
     * with commit; callers from the options menu pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertText) {
	    if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
	        playlist.repeatMode = repeatMode;
        }

    	updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor edit = prefs.edit();
		    if (edit != null) {
			    edit.putString("REPEAT_MODE", repeatMode.name());
		        edit.commit();
		    }
	    }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

	/**
	 * ALL_TRACKS shows the repeat icon in primaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, and OFF or anything else the repeat icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int resId;
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
        	switch (repeatMode) {
	            case ALL_TRACKS:
	                resId  = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

	                break;
	            case ONE_TRACK:
	                resId  = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case OFF:
	                resId  = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
	                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	                resId  = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
	                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	                break;
        	}
        }
	}

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

	    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
		    shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	    }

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
     * SHUFFLE only recolors the current drawable to primaryColor; the other modes also reset the
     * drawable to the shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
	            case SHUFFLE:
		            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		            break;
	            case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
		            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both this playlist and the service's, reshuffling this one when shuffle is
     * switched on. The service's playlist is reshuffled only when there is no local playlist or
     * hasSameOrder reports that its order differs; when the service holds this same instance it
     * was already shuffled just above. The mode is then shown, stored and optionally announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String alertText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        playlist.shuffle();
	        }
        }

		if (audioService != null) {
	        servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || (playlist != null && !servicePlaylist.hasSameOrder(playlist)))) {
		        servicePlaylist.shuffle();
	        }
		}

        updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor edit = prefs.edit();
		    if (edit != null) {
			    edit.putString("PLAYLIST_MODE", shuffleMode.name());
		        edit.commit();
		    }
	    }

        if (alertText != null && alertText.length() > 0) {
            showToast(alertText);
        }
    }

} // Audio272248
