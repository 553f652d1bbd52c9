/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action. Each job reports its result as a broadcast. The static
 * currentPlaylist links the jobs: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * list, and SAVE writes it to a file. Each status change is also stored in SharedPreferences, so
 * the static readStatus, isLoading, isExpanding and isSaving can query it from any context. CANCEL
 * is handled in onStartCommand on the main thread. It sets volatile flags that the worker checks
 * after a load or expand returns.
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

public class Audio272134_PlaylistManager extends IntentService {

	/**
	 * Every broadcast uses CATEGORY_DEFAULT. ERROR always carries EXTRA_STATUS with the current
	 * status name, plus the filename or playlist id when known.
	 */
	public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * CANCEL takes effect in onStartCommand. LOAD, EXPAND and SAVE run in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.SAVE";

	/**
	 * The four resource-id extras are string-array ids read only by EXPAND. A missing one reads as
	 * 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	/**
	 * This is the age limit for LOAD. It defaults to 86400000 ms (one day), and a value of zero or
	 * less turns the check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.sytabex.musikpopsunda.Audio272134.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * The field is static, so a loaded or expanded playlist outlives this service instance and
	 * stays reachable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read by the
	 * worker thread. cancelled is only ever set, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio272134_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio272134_PlaylistManager");
	}

	/**
	 * returns the current static playlist object
	 * @return the current playlist object or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * loads a playlist from a file, or returns null if it is missing, stale or cannot be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// The store is kept in a field so that onStartCommand or onDestroy can mark it CANCELLED
		// while load is running.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before reading the file, so time spent loading is not counted
				// in the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On a cancelled or failed store the status is left unchanged; when called from
				// onHandleIntent it is still LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// do nothing
				}
				else {
					// Example: limit 86400000 and a timestamp 7200000 ms ago gives age 7200000,
					// which is within range, so the result is FRESH. A future timestamp gives a
					// negative age and counts as STALE unless the limit is off.
					long ageMilliseconds = now - playlistStore.timestamp;
					if (maxAgeMilliseconds <= 0 || // no limit
						(ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * retrieves the last status stored in shared preferences
	 * @param context a Context for getting shared prefs
	 * @return the last status stored in shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// A missing key gives UNKNOWN. valueOf works here because setStatus stores only
				// enum names.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * replaces the current playlist object
	 * @param playlist the new playlist (may be null)
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// This return skips the error path, so ERROR_SAVING is reached only on bad
					// input or an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * sets the current status value and stores it in shared prefs
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) expanding = true;
		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving. For example, a stored EXPANDING makes
		// isExpanding, isLoading and isSaving all return true.
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) loading = true;
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) saving = true;
		return saving;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. A store still pending or running a load is
		// marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			// don't interrupt a save operation
			if (playlistStore != null) {
				if (playlistStore.isPending() ||
					playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||
				playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, and it wins even over a
					// successfully loaded playlist.
					if (cancelled ||
						playlistStore != null && playlistStore.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent callbackIntent = new Intent();
							callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, and before the
							// broadcast goes out.
							currentPlaylist = playlist;
							callbackIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(callbackIntent);
						}
					}
					else {
						Intent callbackIntent = new Intent();
						callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// NOT_LOADED carries the status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed.
						callbackIntent.putExtra(EXTRA_STATUS, status.name());
						callbackIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(callbackIntent);
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the shared playlist, so a LOAD or setCurrentPlaylist must come
				// first; otherwise an error is broadcast with no ids.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					String originalPlaylistId = partialPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty filename turns off the save. A null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) saveAfterExpand = false;
					Playlist newPlaylist = null;
					// The flag is captured once. If it is set, the error is broadcast here, and
					// each later branch checks the captured value so no second broadcast is sent.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
					}
					else if (partialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null) {
								// All four resource ids must name existing string arrays. A
								// missing extra gives 0, which getStringArray rejects by throwing.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The partial playlist's metadata is copied so the built playlist
								// keeps it alongside the expanded tracks.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = partialPlaylist.description;
								expander.image = partialPlaylist.image;
								expander.category = partialPlaylist.category;
								expander.author = partialPlaylist.author;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand, from onStartCommand or onDestroy,
					// overrides whatever expand returned.
					if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent callbackIntent = new Intent();
							callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the expanded list.
							currentPlaylist = newPlaylist;
							callbackIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(callbackIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(newPlaylist, filename);
					}
					else if (!cancelledBeforeExpanding) {
						// This branch is reached when resources were null or expansion built
						// nothing without being cancelled.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever the shared playlist is gets saved. A null playlist ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, ahead of queued
				// work, so a job already running on the worker sees the flags.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
