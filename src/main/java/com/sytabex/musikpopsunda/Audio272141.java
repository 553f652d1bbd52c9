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
 * The activity is its own click listener for the transport buttons, and refreshList passes it to
 * PlaylistAdapter three times, so row taps and long presses on the list come back into onItemClick
 * and onCreateContextMenu here.
 */
public class Audio272141 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Each CONTEXT_MENU value is used as the group id of a context menu item, and
	 * onContextItemSelected switches on that group. For the three sound types the same value is
	 * also the runtime permission request code, which is how onRequestPermissionsResult knows
	 * which sound to set once storage access is granted. The context menu built in this class adds
	 * only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 0x0001;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 0x0002;
	private static final int CONTEXT_MENU_ALARM_SOUND = 0x0003;
	private static final int CONTEXT_MENU_SHARE = 0x0004;
	protected static final int CONTEXT_MENU_TRACK_INFO = 0x0006;
	protected static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_CACHE_FILE = 0x000B;
	protected static final int CONTEXT_MENU_DOWNLOAD_CACHE_FILE = 0x000C;
	protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 0x000D;
	protected static final int CONTEXT_MENU_PLAY = 0x000E;
	protected static final int CONTEXT_MENU_RESUME = 0x000F;
	protected static final int CONTEXT_MENU_PAUSE = 0x0010;
	protected static final int CONTEXT_MENU_STOP = 0x0011;
	protected static final int CONTEXT_MENU_RESET = 0x0012;
	protected static final int CONTEXT_MENU_DELETE_CACHE_FILE = 0x0013;
	/**
	 * File name that goes with every LOAD, EXPAND and SAVE request sent to the playlist manager.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio272141_playlist.json";
	/**
	 * Passed to the cache service through requestCacheFile each time the cache connection is made,
	 * just before the cache status task starts.
	 */
	protected static final String CACHE_FILENAME = "Audio272141_cache.dat";
	/**
	 * These defaults seed the allowed and visible flags further down. Nothing in this class
	 * changes those flags later, so the defaults decide which context menu entries appear and
	 * whether the toolbar Share item is pinned or removed.
	 */
	private static final boolean RINGTONE_ALLOWED_DEFAULT = true;
	private static final boolean NOTIFICATION_ALLOWED_DEFAULT = true;
	private static final boolean ALARM_ALLOWED_DEFAULT = true;
	private static final boolean SHARE_ALLOWED_DEFAULT = true;
	private static final boolean SHARE_VISIBLE_DEFAULT = true;

	/**
	 * Ids of the two managed dialogs. DIALOG_GETTING_INFO shows a spinner, and preparing it starts
	 * the info fetch; once the fetch reports back, showTrackInfo removes the spinner and shows
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to decide
	 * whether to continue a pending sound change.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the greatest age of the saved playlist file that
	 * onCreate and onRestart ask the manager to accept.
	 */
	private static final long PLAYLIST_EXPANSION_INTERVAL_IN_MILLISECS = 86400000L;

	/**
	 * Shared by every instance and used only by isParentReachable, which asks it about the
	 * "material" theme name.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not chosen yet. onCreate replaces it with AppUtils.getDefaultColor, and the result
	 * is then passed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int themeColor = -1;	
	
	// Options menu
	private MenuItem refreshMenuItem;

	// Indicates whether we should start refreshing the playlist as soon as the
	// menu item is ready
	private boolean progressWhenReady;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
	 * this is set, and the flag is carried across recreation in the saved bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * The sound request, stored as a CONTEXT_MENU group id, and the track index that wait on a
	 * permission dialog or the write-settings screen; -1 in either means nothing is pending. The
	 * dialog cancel paths, onRequestPermissionsResult and a refused settings result all reset both
	 * to -1, and onActivityResult continues only when both hold real values.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	// Saved instance state
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate. The dialog scroll offset
	 * and the last bad URL use inline key strings instead of constants.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Keys for the text fields of the track info dialog, so that after recreation onPrepareDialog
	 * can refill a restored dialog from these fields without fetching the info again.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	// Context menu
	private boolean ringtoneAllowed = RINGTONE_ALLOWED_DEFAULT;
	private boolean notificationAllowed = NOTIFICATION_ALLOWED_DEFAULT;
	private boolean alarmAllowed = ALARM_ALLOWED_DEFAULT;
	private boolean shareAllowed = SHARE_ALLOWED_DEFAULT;
	private boolean shareVisible = SHARE_VISIBLE_DEFAULT;


	// Activity state
	private Playlist playlist;
	private static boolean firstLaunch = true;
	/**
	 * When set, the next refreshList run or playback-service connection that finds a playlist and
	 * a service starts track 0 and clears the flag. onCreate sets it to false before loading.
	 */
	private boolean refreshPending;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused afterwards, so repeated messages change the text of
	 * one toast instead of creating a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Decided in onCreate from the track type and track file arrays. It gates saving the playlist
	 * in onStop and reloading or re-expanding it in onRestart, and it is kept across recreation in
	 * the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Both tints start at the same default. applyTheme replaces activeTint, then derives
	 * inactiveTint from it, and the indicator update methods choose between the two according to
	 * mode.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// AndromoActivity overrides
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272141_activity_title);
	}

	// Audio Playback Service
	private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested keeps onStart and
     * playTrackAt from issuing a second bind while one is still pending, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	
	// Cache service
	private AudioCacheService cacheService;
	/**
	 * Set in the cache connection callback and cleared on disconnect or in onStop, so onStart
	 * binds again only when it is false.
	 */
	private boolean cacheBound;
	
	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, which keeps registrations paired across repeated start
	 * and stop cycles.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    // UI controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById whenever the field is null. onStop nulls
     * trackTitleView and seekBar, and playTrackAt nulls trackTitleView so that the next
     * updateSeekBar refreshes the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info dialog
    boolean showingTrackInfo;
    private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it from the
	 * live view, and onPrepareDialog applies it again in a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While non-null it is saved as a Parcelable, and
     * onCreate then treats the track info as being restored; showTrackInfo, the spinner's cancel
     * listener and onDestroy clear it.
     */
    AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so that cancelling the spinner and onDestroy can cancel it with
	 * cancel(true).
	 */
	TrackInfoTask metadataTask;
    
    // Misc
    private String statusText;
    private CacheSession pendingDownload;
	/**
	 * A stream URL that isNewHtml compares against. When a live stream's uri equals it,
	 * onPrepareDialog shows basic info without starting an HTML fetch; the value is carried across
	 * recreation in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * blinkOn decides what the next blink step does to currentTimeView. The audio receiver starts
	 * the blinker on Paused and stops it, leaving the time visible, on Preparing, Stopped and
	 * Playing.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Shows the time view when blinkOn is true and hides it otherwise, then flips the
				// flag so the next run does the opposite. Nothing happens before the time view has
				// been looked up.
				if (blinkOn == true)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Handler used to post track info updates to the UI thread.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Last primary swatch color passed to onToolbarSwatchReady, painted onto the music controls
	 * background.
	 */
	private int toolbarColor;
	
	// Configuration change state
	private int rotation = -1;

	/**
	 * Build a track title string from the given track info
	 * 
	 * @return The "listening to" text for a given track, built from its title,
	 *         artist, album, year and URL.
	 */
	private String buildTrackTitle(final AudioItem metadata) {
		// The result comes from the listening_to string formatted with the built title. Example:
		// title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and for a
		// remote item a space and the uri follow. With an empty title only the uri is used, and
		// with a null item the title stays empty, so the formatted string gets an empty argument.
		String title = "";

		if (metadata != null) {
			if (metadata.title != null && metadata.title.length() > 0) {
				title = metadata.title;

				boolean haveArtist = (metadata.artist != null && metadata.artist
						.length() > 0);
				boolean haveAlbum = (metadata.album != null && metadata.album
						.length() > 0);
				boolean haveYear = (metadata.year != null && metadata.year
						.length() > 0);

				// The part in brackets lists whichever of artist, album and year are non-empty, in
				// that order and separated by commas; when all three are empty no brackets are
				// added.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += metadata.artist;
						if (haveAlbum) {
							title += ", " + metadata.album;
						}
						if (haveYear)
							title += ", " + metadata.year;
					} else if (haveAlbum) {
						title += metadata.album;
						if (haveYear)
							title += ", " + metadata.year;
					} else if (haveYear) {
						title += metadata.year;
					}

					title += ")";
				}

				if (metadata.isRemote()) {
					if (title.length() > 0)
						title += " ";

					title += metadata.uri;
				}
			} else {
				if (metadata.uri != null && metadata.uri.length() > 0) {
					title = metadata.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Records the request first, so an asynchronous permission result can still find the track
	 * index. Without storage write access it either explains with a confirm dialog, when the
	 * platform reports that a rationale is due, or asks directly, using reqCode as the permission
	 * request code. With access already granted it sets the sound at once; a reqCode outside the
	 * three sound groups does nothing except clear the pending pair.
	 */
	private void checkStoragePermissionAndSet(int reqCode, int trackIndex) {
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
		
		int permissionStatus = ContextCompat.checkSelfPermission(this, 
				  	Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
				  	Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if (showRationale) {
				final String permissionRequestMessage = 
						getString(R.string.file_save_permission_request);
				
				showConfirmDialog(permissionRequestMessage, 
						new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        switch (id) {
					        // OK asks for the permission with the stored request code, so
					        // onRequestPermissionsResult can route the answer to the right sound
					        // type.
					        case DialogInterface.BUTTON_POSITIVE:
					        	// The result arrives in onRequestPermissionsResult()
								ActivityCompat.requestPermissions(Audio272141.this, 
									   	   new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									   	   pendingRequestCode);

					        	break;

					        case DialogInterface.BUTTON_NEGATIVE:
					        default:
								// If the user cancels we will clear the pending request code and track index
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
					        }
					    }
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// If the user cancels we will clear the pending request code and track index
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);

			} else {
				// The result arrives in onRequestPermissionsResult()
	        	String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	        	
				// Asks without explaining first; reqCode and pendingRequestCode hold the same
				// value at this point.
				ActivityCompat.requestPermissions(Audio272141.this, 
						permissions, 
					   	reqCode);
			}
			
		} else {
			// Permission is granted, so go ahead and (re)attempt the selected operation
			switch (reqCode) {
				case CONTEXT_MENU_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case CONTEXT_MENU_ALARM_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Clear the pending request code after the operation was attempted
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file no older than maxAgeInMillis; 0 is
	 * passed while track info is being restored. The answer comes back to PlaylistManagerReceiver
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeInMillis) {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.action.LOAD", null, this, Audio272141_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		
		startService(intent);
	}

	// The steps Audio272141$17 and $18 take around filling the fields: the task is done, the
	// dialog opens at the top, and no item is pending any more. (The helpers named the last one
	// stopRefreshAnimation, which this screen already uses for the refresh item.)
	void resetTrackInfoViews() {
		metadataTask = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	/**
	 * Fills in the track info fields and shows the track info dialog
	 */
	void showTrackInfo(final AudioItem metadata,
			final TrackMetadata result) {
		// Clears the running task and the pending item before posting, so onSaveInstanceState no
		// longer saves a pending fetch and the spinner's cancel listener finds nothing left to
		// cancel.
		metadataTask = null;
		trackInfoItem = null;

		if (mHandler != null) {
			// The dialog work runs in a Runnable posted to mHandler, so it runs on the thread that
			// created the activity's Handler, whichever thread calls this method.
			mHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					String newline = System.getProperty("line.separator");

					// TrackMetadata.empty() is compared by reference, so only that exact instance
					// counts as no data. With data, the title gains two line breaks and the song
					// title reported for the stream, and trackInfoShoutcast becomes five lines:
					// online status, current and unique listeners, peak listeners, maximum
					// listeners and bitrate.
					if (result != null && (result != TrackMetadata.empty())) {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = metadata.title + newline
									+ newline + result.getSongTitle();
						} else {
							trackInfoTitle = metadata.title;
						}

						String online = result.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						trackInfoShoutcast = online
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										result.peakListeners)
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										result.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = metadata.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always emptied on this path, so onPrepareDialog
					// hides those three sections for every track shown through showTrackInfo.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = metadata.description;

					// Newly fetched info always opens at the top; only a dialog restored after
					// recreation keeps a saved scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog calls onPrepareDialog, which copies these fields into the
					// dialog's views, so every field has to be set before this call.
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(metadata.uri);
				}
			});
		}
	}	

	/**
	 * Update the shuffle mode indicator
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and any other value reset the shuffle icon and apply the inactive tint.
		// SHUFFLE only switches the tint to active and keeps whatever drawable is already shown.
		ImageButton shuffleIndicator = 
					  (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp)); 						
					shuffleIndicator.setColorFilter(inactiveTint, 
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, 
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp)); 						
					shuffleIndicator.setColorFilter(inactiveTint, 
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the shuffle mode in the current playlist and tell the service
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

		// The mode goes to the screen's playlist and to the service's playlist. The service copy
		// is shuffled again only when its order differs from ours afterwards, so when both fields
		// refer to one object, as onServiceConnected can arrange, the second shuffle is skipped
		// and the list is shuffled once.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = 
				(audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE 
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// Update indicator
		updateShuffleIndicator(mode);

		// Save to prefs
		SharedPreferences prefs = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

		// The mode is stored by enum constant name under PLAYLIST_MODE in a preferences file
		// shared by name. loadShuffleMode reads it back with valueOf, so renaming an enum constant
		// would make stored values fail to parse.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty toastText, as the options menu passes, changes the mode without showing
		// a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Update the repeat mode indicator
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and any other value show the plain repeat icon in the inactive tint. ONE_TRACK
		// switches to the repeat-one icon, and ALL_TRACKS to the plain icon, both in the active
		// tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp)); 						
					repeatIndicator.setColorFilter(inactiveTint, 
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp)); 						
					repeatIndicator.setColorFilter(activeTint, 
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp)); 						
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, 
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp)); 						
					repeatIndicator.setColorFilter(inactiveTint, 
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the repeat mode in the current playlist and tell the service
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		// Unlike shuffle, the service gets the mode through its own setRepeatMode call rather than
		// through its playlist. The screen's playlist is updated separately, and the mode name is
		// stored under REPEAT_MODE for loadRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update indicator
		updateRepeatIndicator(mode);

		// Save to prefs
		SharedPreferences prefs = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Only the indicator click passes a toast text; menu choices change the mode silently.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Show a confirmation dialog box with a custom message and with the given
	 * DialogInterface and OnCancelListener.
	 * 
	 * @param message
	 *            Message to display
	 * @param dialogListener
	 *            The OnClickListener that handles button clicks
	 * @param cancelListener
	 *            The OnCancelListener that handles the dialog cancel event
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener dialogListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside touch goes to cancelListener
		// instead, which is why callers clear their pending state in both places.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Common code to set play/pause icon states
	 */
	private void updatePlayPauseButtons(boolean updateIcons) {
		// Pause shows only when updateIcons is true and the service is on this screen's playlist;
		// otherwise play shows. Callers pass the service's playing state as updateIcons, so a
		// paused service, or one on another playlist, shows play.
		boolean isFollowingPlaylist = updateIcons && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isFollowingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isFollowingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the given URL differs from the last one that returned bad HTML
	 */
	private boolean isNewHtml(String newHtml) {
		// False for a null uri, so a live stream without a uri goes straight to the basic info
		// view in onPrepareDialog; otherwise true unless it equals lastBadHtml.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then, after the user confirms, opens the system page where this package
	 * can be allowed to modify system settings. Coming back from that page lands in
	 * onActivityResult, which checks canWriteSettings again and continues to the storage
	 * permission check.
	 */
	private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackIndex;
		
		final String writeSettingsRequestMessage = 
				getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(writeSettingsRequestMessage, 
				new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        switch (id) {
			        case DialogInterface.BUTTON_POSITIVE:
			        	// The result arrives in onActivityResult()
			            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
			            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
			        	break;
			        	
			        case DialogInterface.BUTTON_NEGATIVE:
			        default:
						// If the user cancels we will clear the pending request code and track index
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
			        }
			    }
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// If the user cancels we will clear the pending request code and track index
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);		
	}
	
	/**
	 * Show a brief message in a toast
	 */
	private void showToast(String message) {
		// Empty or null messages are ignored. The single toast is created lazily with empty text
		// and then given each new message.
		if (message != null && message.length() > 0) {
			// Display the toast
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets tint colors throughout the activity
	 */
	private void applyTheme(int activeColor) {
		// -1 means no explicit color: the active tint then comes from the primary color of the
		// toolbar theme, if that attribute resolves, and otherwise keeps its current value. The
		// inactive tint is the theme's secondary color derived from the active tint, or the active
		// tint itself when no theme resolves. Play, pause, previous, next, the title and both time
		// views get the active tint, and the two mode indicators the inactive one.
		if (activeColor == -1) {
			int activeTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (activeTheme != 0) {
				activeTint = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, activeTheme));
			}
		} else {
			activeTint = activeColor;
		}

		inactiveTint = activeTint;

		int activeTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (activeTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, activeTheme), 
					activeTint);
		}

		ImageView imageView = null;

		// Play button
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView playingText = (TextView) findViewById(R.id.track_title);
		if (playingText != null) {
			playingText.setTextColor(activeTint);
		}

		// Current position
		TextView postionText = (TextView) findViewById(R.id.time_current);
		if (postionText != null) {
			postionText.setTextColor(activeTint);
		}

		// Previous button
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		// Total duration
		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(activeTint);
		}
	}

	/**
	 * Set the given track as ringtone, notification sound or alarm sound
	 */
	private void setRingtoneOrSound(int index, int type) {
		// Checks in order that external storage is mounted, that a playlist exists and that the
		// index is valid. It then refuses live streams for any sound type, and ringtones on
		// devices without telephony, each with its own long toast. Only a file track that passes
		// every check goes to SetRingtoneService, together with the playlist folder and the
		// RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeStr = getRingtoneTypeName(type);

						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeStr),
										Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() 
							&& type ==  RingtoneManager.TYPE_RINGTONE) {

						Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();

					} else {
						// Launch service to copy the track and set it as the selected sound
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent
								.putExtra(
										"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM",
										item);

						intent.putExtra(
								"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						intent.putExtra(
								"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {

					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeStr = getRingtoneTypeName(type);

			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							typeStr),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the duration text string centrally so it can be called from multiple
	 * locations in the code.
	 */
	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Play track at given index of the adapter
	 */
	private void playTrackAt(int index) {
		// Sets the current index on the screen's playlist, but reads the item from the adapter,
		// and does nothing more when the adapter has no item there or no service is bound. The
		// service gets this playlist, start index 0 and autoplay off, and the track index travels
		// in the play intent. If the service is not bound yet, a bind is requested and
		// onServiceConnected updates the seek bar when it completes.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem metadata = 
				(adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (metadata != null) {
			if (audioService != null) {
				// Won't rebind so set the playlist on the service
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulling the title view makes the next updateSeekBar load the service's
				// now-playing text.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Updates the current time text string centrally so it can be called from
     * multiple locations in the code.
	 */
	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

    /**
     * Gets a name that can be used to name this activity in analytics
     */
    private static String getEventName() {
        // Lower-casing "Audio" and adding "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types, so
     * callers must pass one of those.
     */
    private String getRingtoneTypeName(int type) {
		String result = "";
		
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
				throw new IllegalArgumentException("Invalid type: " + type);			
		}
		
		return result;
	}

	/**
	 * Sets the track title string, the main status line above the seek bar
	 */
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it survives recreation through
		// the bundle and can be compared with the no_track string by the audio receiver.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expand the preconfigured playlist
	 */
	private void expandPlaylist() {
		// Builds the playlist shell with its key, automatic source, stored modes and this class
		// name, and stores it statically in the manager. The EXPAND intent then carries only the
		// resource ids of the four track arrays, the file name and a request to save once
		// expansion is done. The refresh animation runs until PLAYLIST_EXPANDED arrives or an
		// ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio272141_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272141/playlist_755302_544913_272141";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// Store it statically
		Audio272141_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272141_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272141_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272141_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272141_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);			
		
		startRefreshAnimation();
	}
	
	/** 
	 ** Refresh the list to show changes. Creates the adapter the first time,
	 ** afterwards only hands the current playlist to the existing adapter.
	 ** This method should be called whenever the playlist changes.
	 **/
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
						playlist, R.layout.audio_list_row_audio272141));					
			} else {
				// The list keeps its adapter and only receives the new playlist, so row views are
				// reused across loads.
				adapter = (PlaylistAdapter) recyclerView.getAdapter();					

				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			
			// Reposition the list
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			// Scrolls to the row saved by savePlaybackPosition, or to the top when none was saved.
			if (prefs != null) {
				int itemIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null)
					layoutManager.scrollToPosition(itemIndex);
			}

			// Track 0 starts only when the service is stopped, or paused on a different playlist.
			// The flag is cleared once it has been checked with both a playlist and a service
			// present, whether or not playback started.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || 
						(audioService.isPaused() && !isSamePlaylist)) { 
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Retrieves the repeat mode value from last run of this activity.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// The default "OFF" makes a missing key resolve to OFF, and valueOf throws for a stored
		// name that matches no constant. Since valueOf never returns null, the fallback through
		// playlist and service below is reached only when getSharedPreferences returns null.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Retrieves the playlist shuffle mode value from last run of this activity.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Same lookup as loadRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default, so a
		// missing key means sequential play.
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", 
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}	

	/**
	 * Stores the first fully visible row as listIndex for refreshList, using 0 when the layout
	 * manager reports -1 because no row is fully visible. The playlist's playback state name and
	 * current index are stored too. These go to the activity's own preferences from
	 * getPreferences, not to the shared file that holds the modes.
	 */
	private void savePlaybackPosition() {
		// Save current list position
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					// Also save playback state and current track on current playlist
					if (playlist != null) {
						editor.putString("playerState", 
								playlist.playbackState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Whether or not the playlist is playing
	 */
	private boolean isPlayingPlaylist() {
		// Compares playlists only; a paused or stopped service that holds this playlist also
		// counts as playing it.
		boolean playingPlaylist = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				playingPlaylist = true;
			}
		}

		return playingPlaylist;		
	}

	/**
	 * Below API 23 the result is always true; from API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
    /**
     * Defaults to true, also when no TelephonyManager is available. Only a reported phone type of
     * NONE counts as no telephony, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
    	boolean hasTelephony = true;
    	
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null
        		 && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))	{
        	hasTelephony = false;
        }

        return hasTelephony;
    }
    
	// REFRESH DIALOG METHODS
	private void startRefreshAnimation() {
		// If the options menu has not been built yet, the request waits in progressWhenReady, and
		// onCreateOptionsMenu starts the animation once refreshMenuItem exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Always clears progressWhenReady, so a finished refresh is not started again by a later menu
	 * build.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}	

	/**
	 * Updates the seek bar max and progress and time elapsed and total elapsed
	 */
	private void updateSeekBar() {
		// Looks the seek bar up again on each call. The bar is enabled only while the service
		// holds this playlist. With a track loaded it takes its maximum and progress from the
		// service; -1 from getPosition or getDuration means unknown and shows 0:00. While the
		// service plays, progressUpdater is scheduled one second later and keeps rescheduling
		// itself.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user act: they seek the service when it holds this
				// playlist and update the elapsed time text in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Passing isPlaying here shows the pause button only while audio is actually
				// playing.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist
	 */
	private void savePlaylist() {
		// As in expandPlaylist, the playlist reaches the manager through the static setter, and
		// the SAVE intent carries only the file name.
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.action.SAVE", 
				null, this, Audio272141_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio272141_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);	
	}

	/**
	 * Carries the service's current track and state over to a newly loaded
	 * or expanded playlist and hands that playlist to the service
	 */
	private void updateAfterExpansion(Playlist newPlaylist) {
		// Callers assign the new list to playlist first, so the isEqualTo test compares the
		// service copy with the new list. A service list that differs from it but isSameAs it
		// hands over its current track: its index is kept if the item there matches the service's
		// current item, else that item is looked up in the new list, first as an item and then by
		// uri. Example: the service plays X while its entry 3 is Y, and the new list holds X at 5,
		// so index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service that holds a different list is left untouched, with no state
						// copied and no playlist installed.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, then is installed on the
				// service with start index 0.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
    
    // METHODS FOR INTERFACE ITEMCLICKLISTENER  
    @Override
    public void onItemClick(int position) {
    	// Negative positions are ignored; any other tap plays that row through playTrackAt.
    	if (position >= 0) {
    		playTrackAt(position);
    		
    		getEventName();
    		getActivityTitleForAnalytics();
    	}
	}
    
	// METHODS FOR INTERFACE CONTEXTMENULISTENER
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Set the context menu item titles
		if (playlist != null) {
    		// Each item's id is the row position and its group the CONTEXT_MENU action, which is
    		// how onContextItemSelected gets both back. Track info needs a non-null item, and the
    		// ringtone entry also needs telephony.
    		if (playlist.isValidIndex(position)) {
    			AudioItem metadata = playlist.getItem(position);

    			if (metadata != null) {
    				menu.setHeaderTitle(metadata.title);

    				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, 
    						R.string.audio_context_menu_track_info);
    			} else {
    				menu.setHeaderTitle(R.string.audio_context_menu_title);
    			}

    			if (ringtoneAllowed) {
    				if (hasTelephony()) {
    					menu.add(CONTEXT_MENU_RINGTONE, position, 0,
    						R.string.audio_context_menu_ringtone);
    				}
    			}

    			if (notificationAllowed) {
    				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
    						R.string.audio_context_menu_notification_sound);
    			}

    			if (alarmAllowed) {
    				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
    						R.string.audio_context_menu_alarm_sound);
    			}

    			if (shareAllowed) {
    				menu.add(CONTEXT_MENU_SHARE, position, 0,
    						R.string.audio_context_menu_share);
    			}
    		}
    	}
	}

	// END METHODS FOR INTERFACE
	
	// ACTIVITY METHODS
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
		
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set custom toolbar title
		setToolbarTitle(R.string.Audio272141_activity_title);

		// Load the music controls include layout into the view stub
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsViewStub != null) {
			// The stub is replaced by the music_controls layout; setInflatedId(-1) leaves the
			// inflated root with the id its layout gives it.
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(-1);

			View musicControlsView = musicControlsViewStub.inflate();

			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Add event handlers for each of the buttons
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

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used here without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppUtils.getDefaultColor(this);
		}

		// Whether the track info dialog was showing or being prepared
		boolean restoringTrackInfo = false;

		// Restore any member vars saved from instance state
		if (savedInstanceState != null) {
			// restoringTrackInfo becomes true when a fetch was pending, because a saved item
			// exists, or when the info dialog was open.
			showingTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO_KEY);
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
		    trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
		    trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
		    trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			
		    trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
		    statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
		    
		    // Shows the last status line again at once, without waiting for the service.
		    if (statusText != null)
		    	setTrackTitle(statusText);

			progressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_KEY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);

			playlistExpandable = savedInstanceState
					.getBoolean(IS_EXPANDABLE_KEY);
		}

		// Load the playlist
		refreshPending = false;
		
		// If we're already busy with a load don't start another one, we'll get feedback 
		//	  when it completes and then proceed from there.
		if (!Audio272141_PlaylistManager.isLoading(this)) {
			// With no load in flight, an expandable playlist is requested from the manager and
			// arrives by broadcast, while any other playlist is built synchronously from the four
			// resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272141_track_types, R.array.Audio272141_track_files);

			if (playlistExpandable) {
				// If we can expand, start the loading or expanding of the playlist
				needRefreshAction = true;
				
				// Only reuse the playlist file if it's younger than 24 hours, unless the
				//	   track info dialog is being restored
				long maxAge = 
						PLAYLIST_EXPANSION_INTERVAL_IN_MILLISECS;
				
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				
				loadPlaylistFile(maxAge);

			} else {
				// Otherwise load the playlist directly from resources
				Playlist.PlaylistExpander expander = 
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio272141/playlist_755302_544913_272141";

				Playlist.PlaylistExpander resourceExpander = 
						expander.fromResources(this, R.array.Audio272141_track_files, R.array.Audio272141_track_titles, 
							R.array.Audio272141_track_descriptions, R.array.Audio272141_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();				
				refreshList();
			}
			
		} else {
			// After recreation the expandable and refresh flags come from the bundle instead, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272141_track_types, R.array.Audio272141_track_files);  			
				needRefreshAction = playlistExpandable;
			}

			// If we are also expanding then show the status again when the menu is ready
			if (Audio272141_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume buttons change music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		// Connect ads
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		// The rotation is read only when the window manager returns a display.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply tint colors for buttons, etc.
		applyTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each is created on the first showDialog for its id and passed to
		// onPrepareDialog on every show. removeDialog drops the spinner, so the next request
		// builds a new one.
		Dialog dialog;

		switch (id) {
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
	
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Cancelling the spinner stops the fetch and forgets the item, so the
							// bundle no longer records a pending fetch. If the task has already
							// finished, cancelling does nothing.
							public void onCancel(DialogInterface dialog) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_INFO);
								}
							}
						});
	
				dialog = progressDialog;
				break;
	
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
	
				// trackInfoView is kept, so onPrepareDialog and onSaveInstanceState can reach its
				// text views and scroll view.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info,
						null);
	
				dialog = new AlertDialog.Builder(this)
						.setIcon(0)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
							// OK and cancel both clear showingTrackInfo, so a closed dialog is not
							// saved as open.
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
	
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
	
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Show or hide the top-level Share button
		if (shareVisible) {
			// With shareVisible the Share item is pinned to the toolbar with its icon; otherwise
			// it is removed from the menu.
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh menu item only for expandable playlists
		if (needRefreshAction) {
			// refreshMenuItem is kept only for expandable playlists; a refresh requested before
			// the menu existed starts its animation here.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If there's an active refresh, show the refreshing indicator
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference; unbinding is left to
		// onStop.
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items count as handled only when a playlist exists, and both shuffle items report
		// unhandled, so those cases also reach super.onOptionsItemSelected after the mode has been
		// applied.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();					

				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved first, so refreshList can scroll back to it when the
				// expanded playlist arrives.
				savePlaybackPosition();

				// Expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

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

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.share:
				String fullTitle = "";

				// Share text prefers the service's now-playing text, skipping the no_track text,
				// followed by the current item's uri when it is remote. Next comes the playlist's
				// current item through buildTrackTitle, and last the app name. Example: now
				// playing "Song" on a remote item gives listening_to with "Song", then a space and
				// the uri.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null 
							&& trackTitle.length() > 0 
							&& !trackTitle.equals(getString(R.string.no_track))) {
						fullTitle = getString(R.string.listening_to, trackTitle);
					}

					AudioItem is = audioService.getCurrentItem();

					if (is != null && is.isRemote()) {
						if (fullTitle.length() > 0)
							fullTitle += " ";

						fullTitle += is.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					fullTitle = buildTrackTitle(playlist.getCurrentItem());
				}
				
				if (fullTitle.length() == 0) {
					fullTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullTitle);
				startActivity(shareIntent);
						
				handled = true;
				break;

			case R.id.stop:

				if (audioService != null) {
					// Stop goes to the service as an intent, even when it is playing another
					// screen's playlist.
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio272141.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		} 

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	// When the application enters the paused state
	@Override
	protected void onPause() {
		// Saves list position and playback state each time the screen leaves the foreground.
		super.onPause();

		savePlaybackPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each of the artist, album, year, shoutcast and description sections shows its heading,
		// rule and text only when its field is non-empty, and hides all three otherwise; an empty
		// title shows the track_has_no_title string. The description's scroll offset is applied in
		// a posted Runnable, so it runs after the scroll view has laid out its content.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitle != null) {
							artistTitle.setVisibility(View.VISIBLE);
						}

						if (artistRule != null) {
							artistRule.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitle != null) {
							artistTitle.setVisibility(View.GONE);
						}
						if (artistRule != null) {
							artistRule.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumTitle = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitle != null) {
							albumTitle.setVisibility(View.VISIBLE);
						}

						if (albumRule != null) {
							albumRule.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitle != null) {
							albumTitle.setVisibility(View.GONE);
						}

						if (albumRule != null) {
							albumRule.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearTitle = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitle != null) {
							yearTitle.setVisibility(View.VISIBLE);
						}

						if (yearRule != null) {
							yearRule.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else { 
						if (yearTitle != null) {
							yearTitle.setVisibility(View.GONE);
						}

						if (yearRule != null) {
							yearRule.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitle != null) {
							shoutcastTitle.setVisibility(View.VISIBLE);
						}

						if (shoutcastRule != null) {
							shoutcastRule.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitle != null) {
							shoutcastTitle.setVisibility(View.GONE);
						}

						if (shoutcastRule != null) {
							shoutcastRule.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitle != null) {
							descriptionTitle.setVisibility(View.VISIBLE);
						}

						if (descriptionRule != null) {
							descriptionRule.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionTitle != null) {
							descriptionTitle.setVisibility(View.GONE);
						}

						if (descriptionRule != null) {
							descriptionRule.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

			}
		} else if (id == DIALOG_GETTING_INFO) {
			// The fetch depends on the pending item. A live stream fetches HTML from its uri,
			// unless that uri matches lastBadHtml, in which case basic info shows at once. An
			// asset reads track info from its file descriptor, and any other item reads from its
			// uri. Each task reports back through a callback object built with this activity and
			// the item.
			final AudioItem metadata = trackInfoItem;

			if (metadata != null) {
				if (metadata.type.isLiveStream()) {
					if (isNewHtml(metadata.uri)) {
						trackInfoItem = metadata;

						HtmlFetchTask.LoadCallback trackInfoCallback = new Audio272141$16(this, metadata);

						HtmlFetchTask remoteTask = new HtmlFetchTask(
								trackInfoCallback);
						metadataTask = remoteTask;

						remoteTask.execute(metadata.uri);
					} else {
						// Show basic track info without shoutcast info
						showTrackInfo(metadata, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = metadata;

					TrackInfoCallback trackInfoCallback = 
							new Audio272141$17(this, metadata);

					if (metadata.isAsset()) {

						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
						metadataTask = assetTask;
						
						try {
							String assetPath = metadata.uri;
							
							// Assets are opened under the playlist folder when one is set: folder
							// "music" with uri "a.mp3" opens "music/a.mp3".
							if (playlist != null && playlist.folder != null 
									&& !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}
							
							assetTask.execute(getAssets().openFd(
													assetPath));

						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and a
							// runnable holding the item is posted to mHandler, so no task is left
							// recorded as running.
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;

							if (mHandler != null) {
								mHandler.post(new Audio272141$18(this, metadata));
							}
						}

					} else {
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(trackInfoCallback);
						metadataTask = fileTask;
						fileTask.execute(metadata.uri);
					}
				}
			} else {
				// With no pending item a runnable is posted to mHandler instead of starting a
				// fetch.
				if (mHandler != null) {
					mHandler.post(new Audio272141$19(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the checked item display on the shuffle mode sub-menu
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

		// The ticked items come from the stored preferences rather than from the playlist, so they
		// agree with the indicators even before a playlist loads.
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();

			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				MenuItem shuffleItem = shuffleSubMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Set the checked item display on the repeat mode sub-menu
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null) {
			SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();

			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int itemId = R.id.repeat_mode_off;

				// ONE_TRACK ticks the single item and ALL_TRACKS the all item; OFF and any other
				// value tick off.
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(itemId);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the CONTEXT_MENU group stored by checkStoragePermissionAndSet, so it
		// selects the sound type. An empty result array, as arrives when the request is
		// interrupted, or a denial does nothing. Other codes go to super, and the pending pair is
		// cleared after any code.
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case CONTEXT_MENU_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request code after handling the permission result
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used; write access is checked again instead.
		// When granted, the stored request moves on to the storage permission check, and otherwise
		// it is dropped.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to a stopped screen with an expandable playlist, the manager's status decides:
		// EXPANDED expands again, SAVED reloads the file within the 24-hour window, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			
			// Show expanded playlist if not showing saved list
			PlaylistStatus status = Audio272141_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_EXPANSION_INTERVAL_IN_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// When the application enters the resumed state
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets retainingConfig before delegating; onPause resets it to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A pending fetch is saved as its item, so onCreate can treat the info as being restored
		// and load the playlist file with maximum age 0.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows, and the key is
        // written only then; otherwise onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
		
    	outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

    	outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	// When the application starts
	@Override
	protected void onStart() {
		// The service fields are not cleared by onStop, so updateSeekBar at the end of this method
		// runs with whatever service reference is still held, and onServiceConnected calls it
		// again once a bind completes.
		super.onStart();
				
        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service
        if (!serviceBound && !bindRequested) {
            // The bind uses a START action intent with player type 0; the cache service is bound
            // with a plain intent.
            bindRequested = true;

            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);            
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive playback status updates from the service
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");

			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");

			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Receive results from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Receive playlist status updates from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.ERROR");
			
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
	}


	// When the application enters the stopped state
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving one.
		if (playlistExpandable && !Audio272141_PlaylistManager.isSaving(this)) {
			savePlaylist();	
		}

		// The cache task, both service bindings and all three receivers are released here,
		// matching what onStart and the cache connection set up; the service references themselves
		// stay assigned.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		if (serviceBound) {
            unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
	
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling the views makes the next use look them up again. The blinker is stopped with the
		// time made visible, since stopping it mid-blink could leave the time hidden.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();		
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onToolbarSwatchReady(int primary, int status) {
		// A primary of -1 leaves the controls' background unchanged. The status color always goes
		// to applyTheme, where -1 falls back to the toolbar theme's primary color.
		if (primary != -1) {
			toolbarColor = primary;
			
			// Update the background color
			LinearLayout controlsContainerView = (LinearLayout)
					findViewById(R.id.music_controls);

	    	if (controlsContainerView != null) {
	    		controlsContainerView.setBackgroundColor(toolbarColor);
	    	}
		}

		applyTheme(status);
    }

	@Override
	protected void onUserLeaveHint() {
	}


	// BroadcastReceiver for receiving status updates from the cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}	
	
	// BroadcastReceiver for receiving status updates from the playback
	// service.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// screen's playback never changes these controls. The state arrives as an enum
			// constant name for valueOf, which throws on a missing or unknown name.
			String action = intent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					// These strings are converted to the enum
					// equivalent when we call valueOf().
					String newState = intent 
							.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					
					intent.getIntExtra(
							"com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);

					switch (playbackState) {
					// Preparing refreshes the title, shows pause, stops blinking and resets the
					// elapsed time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
		
						setCurrentTimeText("0:00");
						break;

					// Stopped zeroes the bar, shows play, stops blinking and blanks the status
					// line unless it already shows no_track.
					case Stopped:
						// Reset the seek bar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
	
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing calls updateSeekBar, which restarts the one-second progress updates.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;

					// Paused shows play and starts the blinking elapsed time.
					case Paused: 
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
					}

					// The adapter is notified after every state change, so each row is bound again
					// with the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Only updates when the seek bar has already been looked up, because this
					// branch does not look it up.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT"); 

					// Empty text becomes the no_track text. Real text arriving while the service
					// is Stopped is blanked unless no_track already shows, as in the Stopped case
					// above.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.sytabex.musikpopsunda.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");  

					// A null error message leaves the status line unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}

				}
			}
		}
	}
	
	/**
	 * AsyncTask to get cache status on worker thread
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's playlist
		 * and both services through this reference.
		 */
		Audio272141 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Walks every playlist item, stopping early when cancelled, and updates the cache
			// service's records. A downloaded entry whose file is gone, or any downloaded entry
			// while caching is off, is marked not downloaded. With a player bound, queued entries
			// are requested again when auto-download is on, and playing or streaming marks on
			// anything but the current item go back to STOPPED. The Boolean result says whether
			// any entry changed.
			boolean currentFilesChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepDownloaded = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = 
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the playlists differ the empty item is used, and because
					// isClipBeingPlayed is only read together with samePlaylist below, the
					// comparison then never keeps a playing mark.
					AudioItem currentPlaylistClipItem = samePlaylist 
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem i_tem = activity.playlist.getItem(i);
						
						if (i_tem != null) {
							String nextUrl = i_tem.uri;
							boolean isClipBeingPlayed = 
									i_tem.matches(currentPlaylistClipItem);
							boolean updateCurrentFile = false;

							if (activity.cacheService.contains(nextUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(nextUrl);

								if (cacheItem.downloaded) {
									if (!keepDownloaded 
											|| activity.cacheService == null 
											|| nextUrl == null 
											|| nextUrl.length() <= 0 
											|| !new File(activity.cacheService.getFilePath(nextUrl)).exists()) {
										// If not keeping downloads or the file is gone, stop referencing it in this app.
										updateCurrentFile = true;
										activity.cacheService.setDownloaded(nextUrl, false);
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// If we're resuming queued downloads, make sure they're requested
								if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
									// Live streams and items that are not cacheable are never
									// requested again here.
									if (i_tem.isCacheable() && !i_tem.type.isLiveStream()) {
										activity.cacheService.download(i_tem.uri, false, 
							           			false);
									}
								} else {
									if (status == CacheItem.CacheState.PLAYING
											|| status == CacheItem.CacheState.STREAMING) {

										// Only the item being played on this playlist keeps
										//	   a playing status
										if (!samePlaylist || !isClipBeingPlayed) {
											updateCurrentFile = true;
											activity.cacheService.setStatus(nextUrl, CacheItem.CacheState.STOPPED);
										}
									}
								}
							}


							// The current item is marked STREAMING, PLAYING or PAUSED from the
							// service and always counts as changed while playing or paused, so the
							// list is redrawn after each run.
							if (samePlaylist && isClipBeingPlayed) {
								if (activity.audioService.isPlaying()) {
									updateCurrentFile = true;
									
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(nextUrl, 
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(nextUrl, 
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									updateCurrentFile = true;
									activity.cacheService.setStatus(nextUrl, 
											CacheItem.CacheState.PAUSED);
								}
							}

							if (updateCurrentFile) {
								currentFilesChanged = true;
							}
						}
					}
				} else {
					// Without a bound player only the missing-file check runs.
					int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem i_tem = activity.playlist.getItem(i);
						
						if (i_tem != null) {
							String nextUrl = i_tem.uri;

							if (activity.cacheService.contains(nextUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(nextUrl);

								if (cacheItem.downloaded) {
									if (!keepDownloaded 
											|| activity.cacheService == null 
											|| nextUrl == null 
											|| nextUrl.length() <= 0 
											|| !new File(activity.cacheService.getFilePath(nextUrl)).exists()) {
										// If not keeping downloads or the file is gone, stop referencing it in this app.
										currentFilesChanged = true;
										activity.cacheService.setDownloaded(nextUrl, false);
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(currentFilesChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread and redraws the list only when something changed and the task
			// was not cancelled by onStop.
			Boolean currentFilesChanged = (Boolean) result;

			if (!isCancelled() 
					&& currentFilesChanged 
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = 
						activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// BroadcastReceiver for receiving status updates from the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	// BroadcastReceiver for receiving status updates from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		
			// isPlaying is taken against the old playlist before the field is replaced, and a
			// service without a playlist counts too. The new list comes from the manager's static
			// slot, gets the stored modes, is reconciled with the service, shown, and handed back
			// for saving.
			if ("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Find out if the audio service is playing this playlist at the time the load is reported.
				boolean isPlaying = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Make sure repeat and shuffle modes are applied
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist = Audio272141_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					// Set our GUI playlist to the newly loaded playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateAfterExpansion(playlist);
					
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();
					
					// Installs the new list on the service again when the service was on the old
					// list, which covers the case where updateAfterExpansion returned early.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
										
					updateSeekBar();
					
					// A paused service on this list starts the blinking time again.
					if (audioService != null && isPlayingPlaylist()) {			
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			
			} else if ("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand if we can't load immediately
				expandPlaylist();
			
			} else if ("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Find out if the audio service is playing this playlist at the time the expansion is reported.
				boolean isPlaying = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Make sure repeat and shuffle modes are applied
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Same installation as a load, except that the list is not saved here, since the
				// EXPAND request already asked for a save, and the refresh animation stops whether
				// or not a playlist arrived.
				Playlist newPlaylist = Audio272141_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					// Set our GUI playlist to the newly expanded playlist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateAfterExpansion(playlist);
					
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			
			} else if ("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
			} else if ("com.sytabex.musikpopsunda.Audio272141.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name, and valueOf throws on an unknown
				// name. Only ERROR_EXPANDING stops the refresh animation; other errors leave it
				// running.
				String status = 
						intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus newStatus = 
							PlaylistStatus.valueOf(status);
					
					switch (newStatus) {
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
	
	// MUSIC CONTROL HANDLERS
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) { // Handle clicks for buttons
				
				// Play always gives the service this screen's playlist first, so pressing it
				// switches the service to this list at its current index, or index 0 when there is
				// no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio272141.this, audioService.getClass());
					intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			
			} else if (id == R.id.pause) {
				
				if (audioService != null) {								
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio272141.this, audioService.getClass());
					startService(intent);
				}
			
			} else if (id == R.id.stop) {
				
				if (audioService != null) {								
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio272141.this, audioService.getClass());
					startService(intent);				
				}
			
			} else if (id == R.id.prev) {
				
				// When the service holds this list, previous and next go to the service. Otherwise
				// they only move the playlist's current index and redraw the rows, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio272141.this, audioService.getClass());
					startService(intent);
				
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}			
				
				} else {
					Toast.makeText(this, R.string.error_no_playlist,	
							Toast.LENGTH_LONG).show();					
				}
				
			} else if (id == R.id.next) {
				
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, 
							Audio272141.this, audioService.getClass());
					startService(intent);
					
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				
				} else {
					Toast.makeText(this, R.string.error_no_playlist,	
							Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				
				// The toggle reads the stored mode rather than the playlist, so it also works
				// before any playlist has loaded.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
								
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
				// mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}					
			}	
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row index and the group id the action. Every listed group reports
		// handled, even when its flag is off or nothing is done, so only unknown groups or an id
		// of -1 reach super.
		final int id = item.getItemId();
		boolean handled = false;

		if (id != -1) {
			// We stored track index in item id
			final int trackIndex = id;

			int groupId = item.getGroupId();

			switch (groupId) {
				case CONTEXT_MENU_RINGTONE:

					// A sound change first needs write-settings access, then storage permission;
					// either step can defer the action to a dialog and a later callback.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(
								  groupId, trackIndex);
						} else {
							requestWriteSettingsPermission(groupId, trackIndex);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_ALARM_SOUND:

					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(
									groupId, trackIndex);
						} else {
							requestWriteSettingsPermission(groupId, trackIndex);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:

					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(
									groupId, trackIndex);
						} else {
							requestWriteSettingsPermission(groupId, trackIndex);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_SHARE:

					if (shareAllowed) {
						Intent intent = null;
						
						if (playlist != null) {
							// Each row's share uses buildTrackTitle for the chosen item, then
							// falls back to the app name when the text is empty.
							AudioItem clip = playlist.getItem(trackIndex);
							
							if (clip != null) {
								String fullTitle = buildTrackTitle(clip);
								
								if (fullTitle.length() == 0) {
									fullTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));									
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, fullTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_TRACK_INFO:

					if (playlist != null) {
						AudioItem clip = playlist.getItem(trackIndex);
						
						if (clip != null) {
							clip.type.isLiveStream();

							// onPrepareDialog reads trackInfoItem to start the fetch, so it has to
							// be set before showDialog.
							trackInfoItem = clip;
							showDialog(DIALOG_GETTING_INFO);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_CACHE_FILE:

					if (playlist != null) {
						AudioItem clip = playlist.getItem(trackIndex);
						
						if (clip != null && clip.isCacheable() && !clip.type.isLiveStream()) {
							// With the cache service bound the download is requested directly.
							// Otherwise an intent starts the service with AUTOPLAY true here; the
							// plain download below passes false.
							if (cacheService != null) {
								cacheService.download(clip.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
										clip.uri);
																        
								intent.putExtra(
										"com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_DOWNLOAD_CACHE_FILE:

					if (playlist != null) {
						AudioItem clip = playlist.getItem(trackIndex);
						
						if (clip != null && clip.isCacheable() && !clip.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clip.uri, false, false);

							} else {
								// Start the download using an intent to ensure service lives until download completes
								Intent intent = new Intent(
										"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
										clip.uri);
																        
								intent.putExtra(
										"com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_DELETE_CACHE_FILE:

					if (playlist != null) {						
						AudioItem clip = playlist.getItem(trackIndex);
						
						if (clip != null) {
							// Deleting goes directly to a bound cache service, or through a DELETE
							// intent otherwise.
							if (cacheService != null) {
								cacheService.deleteCacheFile(clip.uri);
							} else {
								// Delete the file using an intent to ensure service lives until deletion completes
								Intent intent = new Intent(
										"com.sytabex.musikpopsunda.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
										clip.uri);
																        
								startService(intent);
							}
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					
					if (playlist != null) {		
						// Cancelling works only while the cache service is bound; unlike download
						// and delete there is no intent fallback.
						if (cacheService != null) {
							AudioItem clip = playlist.getItem(trackIndex);

							if (clip != null) {
								cacheService.cancelDownload(clip.uri);
							}
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_PLAY:
					// Play and resume both restart the row through playTrackAt.
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				case CONTEXT_MENU_RESUME:
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				case CONTEXT_MENU_PAUSE:

					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track; other rows are ignored.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									Audio272141.this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;

				case CONTEXT_MENU_STOP:

					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									Audio272141.this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;

				// Reset means set state to beginning of clip
				case CONTEXT_MENU_RESET:

					// The service seeks to 0 only for the current track of the list it holds. In
					// either case a bound cache service resets the row's saved progress to 0, and
					// the list is redrawn only when one of these happened.
					if (audioService != null && playlist != null) {
						boolean isChanged = false;

						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}

							isChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);

							isChanged = true;
						}

						if (isChanged) {
							// Update the list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

    /**
     * Connection to the playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder exposes the service through serviceReference.get(), so the activity calls its
        // methods directly.
        @Override
        public void onServiceConnected(ComponentName className, IBinder s) {
            // Cast to the derived ServiceBinder and store the Service
            //   reference.
            ServiceBinder binder = (ServiceBinder)s;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
			
			// A service that is already paused starts the blinking time as soon as the connection
			// is made.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// Load or refresh the playlist
			if (playlist != null && audioService != null) {
				// An empty service list receives ours. A service already on the same list keeps
				// its own instance, which then replaces ours in the field and the adapter so both
				// sides share one object, and a different non-empty list is left as it is.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If service's list is empty, set ours on the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// The service is already using this playlist, so take
						//	 its instance.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = 
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// The indicators are drawn from the stored modes once the service is known.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared: audioService keeps its reference and bindRequested stays
            // set, so onStart binds again only after onStop has reset it.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder s) {
            // Cast to the derived ServiceBinder and store the Service
            //   reference.
            ServiceBinder binder = (ServiceBinder)s;
            // Every connection loads the cache file and starts a new CacheStatusTask, whose field
            // is what onStop cancels.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            
            cacheService.requestCacheFile(CACHE_FILENAME);
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio272141.this;
            cacheStatusTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The pending download is cleared together with the bound flag.
            cacheBound = false;
         	pendingDownload = null;
        }
    };
    
	/**
	 * Background task to get cache status from the cache service
	 */
	private CacheStatusTask cacheStatusTask;

	// Runnable that is called to update progress
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself each second while the service reports playing, and stops once it does
		// not. A -1 position goes to setProgress, which the SeekBar clamps to 0, while the text
		// shows 0:00.
		public void run() {
			if (audioService != null && seekBar != null) {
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
	};	
}
