/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a broadcast. onHandleIntent picks the branch by action. Loading
 * and saving go through a Playlist.PlaylistStore, and expansion builds a new playlist with a
 * Playlist.PlaylistExpander from four string-array resources. Every state change passes through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step, so the static
 * helpers can check progress from other components. The playlist is kept in a static field between
 * requests, so an expand or save request needs an earlier load, or a call to setCurrentPlaylist,
 * to have filled it.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio272263_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager";
	private static final String STATE_STATUS = "STATUS";
	// One day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean					cancelled;
	/**
	 * In-memory copy of the value setStatus last persisted; the broadcasts read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	/**
	 * Each expand request replaces this, and it stays in a field so that onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile Playlist.PlaylistStore		playlistStore;
	/**
	 * Static, so the playlist outlives this service instance between requests; it is set only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static	 Playlist					currentPlaylist;
	
	public Audio272263_PlaylistManager() {
		super("Audio272263_PlaylistManager");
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
		// The store is left alone while status is SAVING, so a save in progress is allowed to run;
		// an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING &&
			(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach work that is already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();			
				}
				stopSelf();
			}
		}
		// super still queues the cancel intent, so onHandleIntent receives it later and takes no
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age defaults to one day (86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
																 DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result because a cancelled load also
					// returns null; any one of the three flags counts as cancelled.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
									 (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// A null result without cancellation carries whatever status loadPlaylist
						// set (NOT_FOUND, STALE or ERROR_LOADING), or LOADING if the store
						// reported failure without throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());					
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// The playlist itself is passed to receivers through the static field,
						// which is set before the broadcast so they can read it at once.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);					
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the follow-up save off; a null filename does not,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
								  !"".equals(filename) &&
								  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources appResources = this.getResources();
						if (appResources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = appResources.getStringArray(filesResId);
								final String[] titles = appResources.getStringArray(titlesResId);
								final String[] descriptions = appResources.getStringArray(descriptionsResId);
								final String[] trackTypes = appResources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist onto the expander so
								// the playlist built from it keeps these fields.
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's cancel flag is checked first, so a cancel is reported as
					// CANCELLED_EXPANDING rather than as ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);					
						sendBroadcast(broadcastIntent);
						// The save runs on the same worker thread after the expanded broadcast, so
						// status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the static playlist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio272263_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null and leaves the reason in
	 * status. A new store replaces the field so that cancel requests reach the current one.
	 */
	private Playlist loadPlaylist(String filename, 
									 long maxAgeMillisecs) {
		long now;
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// now is taken before the load, so the time spent reading the file does not add to
				// the playlist's age.
				now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return loadedPlaylist;
				}
				final long differenceMillisecs = now - playlistStore.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// difference exceeds the maximum, so the status is STALE and null is returned. A
				// timestamp in the future is also stale, and a maxAge of 0 or less turns the age
				// check off.
				if (maxAgeMillisecs > 0 && (differenceMillisecs < 0 || 
											differenceMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Refuses a null playlist or a null or empty filename. Otherwise it saves through a new store,
	 * then broadcasts SAVED on success or an error on IOException.
	 */
	private void savePlaylist(Playlist playlist, 
							  String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    sendBroadcast(broadcastIntent);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);				
				}
			}			
		}
	}

	/**
	 * These static checks read the persisted status, so a caller needs only a ContextWrapper, and
	 * the value is still there after the service stops.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored name is converted back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFERENCES, 0);
		if (preferences != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (preferences.contains(STATE_STATUS)) {
				statusName = preferences.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes the preference
	 * synchronously, so readStatus sees the new value before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES, 0);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist from the last successful load or expand, or from setCurrentPlaylist;
	 * null until one of these has set it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio272263_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Every error broadcast carries the current status name; filename and playlist id are added
	 * only when they are non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(broadcastIntent);
	}

}
