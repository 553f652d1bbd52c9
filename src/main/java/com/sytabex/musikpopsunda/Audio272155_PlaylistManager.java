package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist tasks in
 * a background thread.
 */
public class Audio272155_PlaylistManager extends IntentService {
	/**
	 * Also names the preference file. Actions and broadcasts use this prefix, but extras use
	 * EXTRA_PREFIX, so build keys only from these constants.
	 */
	private static final String PACKAGE_NAME =
			"com.sytabex.musikpopsunda.Audio272155.PlaylistManager";

	// Intent extras use a prefix without the "Audio272155" part
	private static final String EXTRA_PREFIX =
			"com.sytabex.musikpopsunda.PlaylistManager";

	// Intent action constants
	public static final String ACTION_LOAD =
			PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_CANCEL =
			PACKAGE_NAME + ".action.CANCEL";
	public static final String ACTION_EXPAND =
			PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE =
			PACKAGE_NAME + ".action.SAVE";

	// Intent extra constants:
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// Broadcast constants
	public static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR =
			PACKAGE_NAME + ".broadcast.ERROR";

	// Preference file constants
	protected static final String PREF_FILE =
			PACKAGE_NAME;
	/**
	 * Holds the PlaylistStatus name. getStatus parses it with valueOf, so renaming an enum
	 * constant makes an old stored value throw IllegalArgumentException.
	 */
	protected static final String PREF_STATUS =
			"STATUS";

	/* 
	 * The PlaylistManager is designed so that only one background thread can
	 * be running at any one time.  If an intent is received to perform an
	 * action while the service is already running, the new intent will be
	 * held in a queue until its turn comes around.  To avoid having to wait
	 * for the current action to finish, a cancel intent can be sent, which
	 * is handled immediately in onStartCommand: it sets the cancelled flag,
	 * tells the current loader or expander to stop, and stops the service.
	 */
	
	/**
	 * The cancelled field is set to true 
	 * when a cancel intent is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Track the current status of the 
	 * background thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads the Playlist from internal storage.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * Expands a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio272155_PlaylistManager() {
		super("Audio272155_PlaylistManager");
	}

	/**
	 * Remember the currentPlaylist object.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A static field, so it outlives each service instance and is shared with the rest of the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String fileName, long maxModAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so load time is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If cancelled or failed, the result stays null and the status stays as the caller
				// left it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long diff = now - loader.timestamp;
					// A max age of 0 or less turns the age check off. A negative diff means a
					// modification time later than now, which also counts as stale. Example: max
					// 86400000 ms with a file 25 hours old gives diff 90000000, so STALE.
					if (maxModAgeMillisecs > 0 && (diff < 0 || diff > maxModAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);

						// Playlist has loaded and we're not stale
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Get the status of the PlaylistManager service.
	 * @param context Any ContextWrapper object
	 * @return PlaylistStatus or PlaylistStatus.UNKNOWN if missing.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// Read from preferences so that callers without the service instance can query the
			// status.
			result = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can interrupt work
			// already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// If a playlist is loading, tell the PlaylistStore to stop.
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				
				// If a playlist is expanding, tell the PlaylistExpander to stop.
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also drops requests still waiting in the queue.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the status of the PlaylistManager. Always call this
	 * method instead of setting the value directly.
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// Record the status locally
		this.status = status;
		SharedPreferences settings = 
				getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a later getStatus sees this
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Save the playlist to internal storage.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// No file is touched for a missing playlist or filename. broadcastError leaves out a null
		// filename.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// Set the status to 'saving'
			setStatus(PlaylistStatus.SAVING);
			try {
				// Replacing loader lets a cancel intent reach a save in progress, but onDestroy
				// skips it while the status is SAVING.
				loader = new Playlist.PlaylistStore(playlist);
				if (loader != null) {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that we have saved the playlist
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tell the receiver the playlist file name
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Broadcast a message that there was an error loading, expanding, or saving.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast that there has been an error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current field, so callers must call setStatus with the failure reason
		// before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * @param context Any ContextWrapper
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context Any ContextWrapper
	 * @return true if the playlist service is loading or is expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if the playlist service is saving or is expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the currentPlaylist (so that the savePlaylist method
	 * can access it).
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * When Android destroys this service, stop any load or expansion still running.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The default for every resource-id extra. 0 is not a valid resource id, so expand
		// requests must supply all four ids or getStringArray throws.
		int playlistResID = 0;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				final long maxModAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loaded = loadPlaylist(fileName, maxModAgeMillisecs);
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loaded != null) {
							// Successfully read the playlist!
							if (loaded != null) {
								// Broadcast that we have loaded the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = loaded;
								// Tell the receiver the playlist file name
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that we didn't see any playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// if the store failed without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							// Tell the receiver the playlist file name
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					final int resIDFiles =
							intent.getIntExtra(EXTRA_FILES_RES_ID, playlistResID);
					final int resIDTitles =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, playlistResID);
					final int resIDDescriptions =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, playlistResID);
					final int resIDTrackTypes =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, playlistResID);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null fileName still passes the empty check, so a save requested without a
					// filename ends in ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded;
					// cancelled is never cleared; it lasts until this service instance is
					// destroyed.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(resIDFiles);
								String[] titles = res.getStringArray(resIDTitles);
								String[] descriptions = res.getStringArray(resIDDescriptions);
								String[] trackTypes = res.getStringArray(resIDTrackTypes);
								// Carry the playlist's own details over to the expanded copy
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// Cancellation is checked first, so a playlist built after a cancel is thrown
					// away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Broadcast that we have expanded the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and the save below see
							// the expanded playlist.
							currentPlaylist = expanded;
							// Tell the receiver the playlist id
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the newly expanded playlist
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, see onStartCommand
			}
		}
	}


}
