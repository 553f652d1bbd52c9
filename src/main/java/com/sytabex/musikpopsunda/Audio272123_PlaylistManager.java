/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a broadcast, and progress is kept as a PlaylistStatus both in a field
 * and in private shared preferences. A load reads a file through a PlaylistStore and, if it is
 * fresh, makes it the static current playlist. An expand adds tracks from four string-array
 * resources to the current playlist through a PlaylistExpander and may then save the result, and a
 * save writes the current playlist to a file. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the running store and expander so the worker sees the cancel.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272123_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel and never reset in this class, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// other constants
	private static final String PREFERENCES_NAME = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	// supported actions
	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.CANCEL";
	
	// broadcast actions
	static final String ACTION_BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// extras
	private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio272123_PlaylistManager() {
		super("Audio272123_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status so callers outside the service can see progress; it is UNKNOWN
	 * when nothing is stored yet. Enum valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences appPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (appPreferences != null) {
			if (appPreferences.contains(PLAYLIST_STATUS_KEY)) {
				playlistStatus = PlaylistStatus.valueOf(appPreferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, matching an expand that may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is under way, a running or pending store is marked cancelled; a running or
		// pending expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this for one intent at a time on its worker thread; a null intent is
		// ignored.
		if (intent != null) {
			boolean done = false;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// action - load a saved playlist
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// done stays false if the cancelled flag is set or if the store or the
					// expander reports cancelled; the load is then reported as CANCELLED_LOADING
					// even if a playlist was read.
					if (!cancelled) {
						if (store == null || !store.isCancelled()) {
							// store was not cancelled
							if (expander == null || !expander.isCancelled()) {
								// expander was not cancelled
								if (playlist != null) {
									// playlist was loaded successfully
									// broadcast message to notify any intent receivers
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The playlist becomes current before the broadcast, so
										// receivers can read it through getCurrentPlaylist.
										Audio272123_PlaylistManager.setCurrentPlaylist(playlist);
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										sendBroadcast(broadcastIntent);
									}
								}
								else {
									// broadcast message to notify any intent receivers
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// status holds what loadPlaylist left, for example STALE,
									// NOT_FOUND or ERROR_LOADING, so receivers can tell why
									// nothing was loaded.
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									sendBroadcast(broadcastIntent);
								}

								done = true;
							}
							
						}
					}
					
					if (!done) {
						// load did not complete successfully due to cancel
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError reads the status field, so setStatus must come before it
						// here and on every other error path.
						broadcastError(filename, null);
					}
				}
				else {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// action - expand a playlist
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist modifiedPlaylist = null;
				// Expanding works on whatever an earlier load or expand made current.
				Playlist playlist = Audio272123_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing extra yields 0, which is not a valid resource ID, so
					// getStringArray below would throw Resources.NotFoundException; callers must
					// supply all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING. An empty filename gives false, so no save is tried whatever
					// the save flag says.
					boolean saveAfterExpanding = !"".equals(filename);
					saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this point ends the expand before any expander
					// is created.
					if (cancelled) {
						// a cancel request already set the cancelled flag
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							// add new tracks to playlist
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field before expanding so that onStartCommand or
								// onDestroy can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									// copy playlist metadata
									expander.author = playlist.author;
									expander.image = playlist.image;
									expander.description = playlist.description;
									expander.category = playlist.category;
									
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									modifiedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancel wins even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// expand did not complete successfully due to cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (modifiedPlaylist != null) {
						// expander was not cancelled
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcast message to notify any intent receivers
						if (modifiedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio272123_PlaylistManager.setCurrentPlaylist(modifiedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs only after EXPANDED has been broadcast, and it moves the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(modifiedPlaylist, filename);
						}
						
					}
					else {
						// other error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio272123_PlaylistManager.getCurrentPlaylist();
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expand already running on the worker. The cancel intent is still passed on to
			// onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the store and expander
				// again if they are still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only if the file loads without cancel or failure and is not stale;
	 * otherwise it returns null, and the status it set tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long timeNow;
		long realAge;
		boolean isStale;
		Playlist loadedPlaylist = null;

		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				timeNow = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					realAge = timeNow - store.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale. Example: with maxAge 86400000, a file
					// stamped 90000000 ms ago gives realAge 90000000 > maxAge, so the status
					// becomes STALE and null is returned.
					isStale = (maxAge > 0 && (realAge < 0 || realAge > maxAge));

					if (!isStale) {
						loadedPlaylist = store.toPlaylist(this);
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

		return loadedPlaylist;
	}

	/**
	 * Success returns early after the SAVED broadcast. Every other path falls through to
	 * ERROR_SAVING: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the store field so cancel and onDestroy see this save's store; onDestroy
			// leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast message to notify any intent receivers
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					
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
	 * commit writes synchronously, so getStoredStatus called elsewhere sees the new value at once;
	 * the field holds the same value for broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and playlist ID are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
}
