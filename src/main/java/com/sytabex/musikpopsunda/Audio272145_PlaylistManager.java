/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome through broadcasts carrying the file name, playlist
 * id or status. A single static playlist is the shared hand-off point: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it. Every status change is also committed to private SharedPreferences,
 * so the static status checks can answer from any context. Cancellation arrives through
 * onStartCommand on the main thread, which sets volatile flags and cancels the store or expander
 * that the worker may still be using.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272145_PlaylistManager extends IntentService {
	
	// Parameters for 'Intent' extras:
	//
	// Indicate any playlist expansion should be followed by saving the playlist to persistent storage.
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Name of file containing persistent storage.
	public final static String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	// Id of an arrays.xml resource for <string-array> of 'fileUrls' for the playlist.
	public final static String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	// Id of an arrays.xml resource for <string-array> of 'titles' for the playlist.
	public final static String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	// Id of an arrays.xml resource for <string-array> of 'descriptions' for the playlist.
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Id of an arrays.xml resource for <string-array> of 'fileTypes' for the playlist.
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Id of the playlist.
	public final static String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	// Maximum age (in ms) for a file containing a playlist to be considered valid.
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Status at time of a PlaylistManager broadcast.
	public final static String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	
	// IntentService actions:
	//
	// Load a playlist from persistent storage (async); save in static singleton.
	public final static String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.LOAD";
	// Save a playlist to persistent storage (async).
	public final static String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.SAVE";
	// Expand the playlist currently held in the static singleton and update static singleton with
	// such (async); (optionally) store result this to persistent storage if requested via extra saveAfterExpanding.
	public final static String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.EXPAND";
	// Cancel any async processing in progress, including loading, expanding and saving playlists.
	public final static String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.action.CANCEL";
	
	// Broadcast actions:
	//
	// Playlist broadcast event - loaded.
	public final static String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Playlist broadcast event - not loaded (missing, stale or error).
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Playlist broadcast event - expanded from another playlist.
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Playlist broadcast event - saved.
	public final static String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Playlist broadcast event - error.
	public final static String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272145.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Held statically, so it outlives any one service instance; it stays null until a load or
	 * expansion succeeds here or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Most recent store and expander created by this instance; volatile because onStartCommand and
	 * onDestroy on the main thread cancel them while onHandleIntent may be using them on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Reads the status last committed by setStatus and falls back to UNKNOWN when none is stored;
	 * valueOf expects one of the enum names setStatus writes and would throw on any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.sytabex.musikpopsunda.Audio272145.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return (PlaylistStatus.EXPANDING == getStatus(cw));
	}
	/**
	 * EXPANDING counts both here and in isSavingOrExpanding, because one expand request can go on
	 * to save its result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	/**
	 * In-memory copy of the last status set by this instance, used for broadcast extras; once
	 * ACTION_CANCEL arrives, cancelled is never reset for the rest of this instance's life.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio272145_PlaylistManager() {
		// The name passed to super is used to name the worker thread.
		super("Audio272145_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending store is flagged cancelled unless the status is SAVING, so this
		// flag does not interrupt a save in progress; a running or pending expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING &&
			storage != null &&
			(storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the stored playlist only when it loaded and is fresh; otherwise returns null with
	 * status NOT_FOUND, ERROR_LOADING or STALE, or, if the store was cancelled or failed, with the
	 * status left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long lastUpdateTimeMillisecs = storage.timestamp;
					// Example: with the default maximum of 86400000 ms and a timestamp 90000000 ms
					// before now, the difference exceeds the maximum and the result is STALE; a
					// maximum of zero or less skips the age check entirely.
					long timeDifferenceMillisecs = currentTimeMillisecs - lastUpdateTimeMillisecs;
					// A stored playlist older than the maximum age (or dated in the future) is stale.
					if (maxAgeMillisecs > 0L && (timeDifferenceMillisecs < 0 || timeDifferenceMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves to the named file and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
	 * null or empty file name, or an IOException instead ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
				// Returning here skips the error tail below, which every failure path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, /* playlistId= */ null);
	}

	/**
	 * The field is updated first, then commit writes synchronously, so a getStatus call made right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus statusCode) {
		status = statusCode;
		SharedPreferences sp = getSharedPreferences("com.sytabex.musikpopsunda.Audio272145.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", statusCode.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status before calling; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* defaultValue= */ 86400000L);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancellation, whether the service flag, the store's own state or an
					// expander left from an earlier expansion in this instance, yields
					// CANCELLED_LOADING even if a playlist was read, and the shared playlist is
					// not replaced.
					if (!(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							currentPlaylist = playlist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store failed without
							// setting a status.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, /* playlistId= */ null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, /* playlistId= */ null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist; the expanded result replaces it only
				// on success.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {					
					String playlistId = playlist.id;
					int fileUrlsResID = intent.getIntExtra(EXTRA_FILES_RES_ID, /* defaultValue= */ 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, /* defaultValue= */ 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, /* defaultValue= */ 0);
					int fileTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, /* defaultValue= */ 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a file name other than the empty string and the save extra set
					// true, which defaults to false.
					boolean saveAfterExpanding =  (!("".equals(fileName)));
					saveAfterExpanding =  saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /* defaultValue= */ false);
					// A cancel received before expansion starts ends the request with
					// CANCELLED_EXPANDING and leaves the shared playlist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/* fileName= */ null, playlistId);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes id and title from the current playlist, and the
							// lines below copy its other metadata, so the expanded playlist keeps
							// them while its tracks come from the four string arrays.
							expander = new Playlist.PlaylistExpander(/* id= */ playlist.id, playlist.title);
							if (expander != null) {
								String[] urls = res.getStringArray(fileUrlsResID);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] fileTypes = res.getStringArray(fileTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								playlist = expander.expand(urls, titles, descriptions, fileTypes).build();
							}
							else {
								// error
								playlist = null;
							}
						}
						else {
							// error
							playlist = null;
						}
					}
					// Cancellation during expansion takes priority over a non-null result, so a
					// cancelled expansion never replaces the shared playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/* fileName= */ null, playlistId);
					}
					else if (playlist != null) {
						// Status becomes EXPANDED before the broadcast; when saving is requested
						// it then moves on to SAVING and then SAVED or ERROR_SAVING, each
						// committed separately.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							currentPlaylist = playlist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/* fileName= */ null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or set, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/* fileName= */ null, /* playlistId= */ null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still handed to super for normal queueing; onHandleIntent has no work for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
