package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * The current status is kept in the shared preferences so other components can tell whether this worker is busy, a running
 * load or expansion can be cancelled, and results are reported by broadcast.
 *
 */
public class Audio272210_PlaylistManager extends IntentService {
	/**
	 * Actions:
	 * LOAD: load the saved playlist using the name of the file it was saved to,
	 * EXPAND: expand the current playlist using the string array resources passed as extras,
	 * SAVE: save the current playlist to the given file,
	 * CANCEL: stop loading and/or expanding the playlist
	 */
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.LOAD",
	    ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.EXPAND", ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.SAVE",
	    ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.CANCEL";

	/**
	 * Extras:
	 * FILENAME: the name of the file that the playlist has been saved to or should be saved to
	 * FILES_RES_ID: the id of the string array resource containing the filenames of the tracks in the playlist
	 * TITLES_RES_ID: the id of the string array resource containing the titles of the tracks in the playlist
	 * DESCRIPTIONS_RES_ID: the id of the string array resource containing the descriptions of the tracks in the playlist
	 * TRACK_TYPES_RES_ID: the id of the string array resource containing the content types of the tracks in the playlist
	 * MAX_AGE_MILLISECS: the maximum age of a saved playlist that is still loaded; default is one day (86400000 milliseconds)
	 * SAVE_AFTER_EXPANDING: boolean which when True is used to indicate that the expanded playlist should be saved to disk
	 * STATUS: the name of the current PlaylistStatus
	 * PLAYLIST_ID: corresponds to the value of Playlist.id
	 */
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
	    EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
	    EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
	    EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	    EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
	    EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcasts:
	 * PLAYLIST_LOADED: indicates that a playlist was successfully loaded from disk
	 * PLAYLIST_NOT_LOADED: indicates that a playlist couldn't be loaded from disk (not found, too old or unreadable)
	 * PLAYLIST_EXPANDED: indicates that the current playlist has been expanded
	 * PLAYLIST_SAVED: indicates that the current playlist has been saved to disk
	 * ERROR: indicates that an error occured during loading, expanding, or saving a playlist, or that it was cancelled
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_LOADED",
	    BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	    BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	    BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_SAVED", BROADCAST_ERROR =
	    "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.ERROR";

	/**
	 * Constant for the name to use for the preferences file.
	 */
	public static final String LOADER_PREFS_FILE = "com.sytabex.musikpopsunda.Audio272210.PlaylistManager";

	/**
	 * Constant for the status preference.
	 */
	public static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses this field on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;

	private volatile Playlist.PlaylistExpander expander;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent in onStartCommand. Nothing here clears it, so it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the current Playlist instance to the caller.
	 *
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. On those
	 * paths the status is NOT_FOUND, STALE or ERROR_LOADING, or stays LOADING for a cancelled or
	 * failed store.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// create a new store and attempt to open the file that the playlist was saved to
		store = new Playlist.PlaylistStore();
		if(store == null)
			return null;

		try {
			// The time is taken before open() so the age is measured from the start of the load.
			long storeAge = System.currentTimeMillis();
			store.load(this, filename);
			if(store.isCancelled() || store.isFailed())
				return playlist;

			// calculate the playlist's age in milliseconds from the current time; if the maximum age of the playlist
			// is positive and the age is either too old or negative, don't bother reading in the data from disk
			storeAge = storeAge - store.timestamp;
			// A maxAge of zero or less turns off the age check. With the default 86400000, a file
			// saved 2 hours ago (age 7200000) is read. A negative age, with savedTime ahead of the
			// clock, counts as STALE.
			if(maxAgeMilliseconds <= 0 || (storeAge >= 0 && storeAge <= maxAgeMilliseconds)) {
				playlist = store.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else
				setStatus(PlaylistStatus.STALE);
		}
		catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the shared preferences so any component can query the status without binding to the
	 * service. valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(LOADER_PREFS_FILE, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Note: may be null
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
	 * the same as an IOException. Only a completed write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if(store == null)
				return;
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The system creates the service through this public no-argument constructor.
	 */
	public Audio272210_PlaylistManager() {
		// Name the worker thread after the service.
		super("Audio272210_PlaylistManager");
	}

	/**
	 * The field feeds outgoing broadcasts. commit() writes synchronously, so getStatus() from
	 * other components sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(LOADER_PREFS_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Indicates that an error occured loading, expanding, or saving a playlist.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Only pending or running loads are cancelled.
		if(status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Deserializing, expanding, and serializing a playlist is done in the background.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles one intent at a time on a single worker thread, so queued LOAD,
		// EXPAND and SAVE requests never overlap.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// get the name of the file that the playlist was saved to
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and takes precedence. A playlist
				// that was read is discarded, and the current playlist is left unchanged.
				if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					// The status stays FRESH, as set by loadPlaylist.
					if (playlist != null) {
						// indicate that the playlist has been loaded successfully
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// Note: indicate the new status even if the expansion never starts because the worker was cancelled
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null) {
					// Kept so error broadcasts name the source playlist.
					final String playlistId = playlist.id;

					// All four ids are required. A missing extra reads as 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes here and
					// ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					// A cancel that arrived before this point skips creating an expander.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources res = getResources();
						if(res == null)
							newPlaylist = null;
						else {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] filesArray = res.getStringArray(filesResId), titlesArray = res.getStringArray(titlesResId), descriptionsArray = res.getStringArray(descriptionsResId), trackTypesArray = res.getStringArray(trackTypesResId);
								// copy the playlist's settings to the expander
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
							else
								newPlaylist = null;
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build() returned a playlist.
					// A cancel seen before the expander was created has already been reported above.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
					}
					else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(newPlaylist != null) {
						// The current playlist is replaced before the broadcast, so receivers of
						// PLAYLIST_EXPANDED can read it. The save runs afterwards and moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(i);
						}

						if(saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Note: cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can cancel work that is
		// still running on the worker thread. The CANCEL intent is still queued by super, where
		// onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if(store != null)
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

			if(expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service even if other starts are queued.
			// onDestroy then cancels the store and expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
