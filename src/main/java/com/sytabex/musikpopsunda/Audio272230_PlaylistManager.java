/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread,
 * reports each outcome as a broadcast, and holds the result in a static playlist shared with the
 * rest of the app. Every step writes its status both to a field and to SharedPreferences, so the
 * static helpers can poll it without binding to the service. EXPAND and SAVE work on whatever
 * playlist LOAD or setCurrentPlaylist left behind, so one of those must come first. CANCEL is
 * caught in onStartCommand on the main thread, which sets flags that the worker checks before and
 * after its long steps.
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

/**
 * Loads and expands a playlist in a background thread.  
 */
public class Audio272230_PlaylistManager extends IntentService {

	public Audio272230_PlaylistManager() {
		super("Audio272230_PlaylistManager");
	}

	/**
	 * The currently loaded and/or expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any one service instance; a successful LOAD or EXPAND
		// replaces it, and EXPAND and SAVE read it.
		return currentPlaylist;
	}

	/**
	 * The currently loaded and/or expanded playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio272230_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private static Playlist currentPlaylist = null;

	/**
	 * Loads a playlist. Returns null if the stored file is older than maxAgeMillisecs
	 * (when maxAgeMillisecs is positive), missing, unreadable or the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The store is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it CANCELLED while load runs.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of this
				// request.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// No status is set here, so the caller's LOADING stays stored unless it then
					// records a cancel.
					playlist = null;
				} else {
					long age = now - playlistStore.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. With the default
					// of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE, and so is
					// one stamped in the future (negative age).
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Volatile because the main thread reads and cancels it while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	/**
	 * These helpers read the stored status, so they show the last status any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the status from SharedPreferences, so can read it even if not
	 * connected to service.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272230.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Set on the main thread and read by the worker, and nothing in this class clears it again.
	 */
	private volatile boolean cancelled;

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent only sees it after the current request
		// ends. The intent still goes to super, and onHandleIntent then ignores it.
		if (intent != null	// Paranoid check.
		&& "com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel everything still running, except a store that is saving.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.LOAD".equals(action)) {
				// The status is stored before any file I/O, so pollers see LOADING for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent.
				final long maxAgeMillisecs = intent
						.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// This is checked after the load so that a cancel arriving during it wins over
					// any result. Because && binds tighter than ||, each store or expander test
					// applies only when that object exists.
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra carries whatever loadPlaylist stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the store failed.
						Intent broadcast = new Intent();
						broadcast.setAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers can
							// read it at once.
							currentPlaylist = playlist;
							broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else

			if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = Audio272230_PlaylistManager.getCurrentPlaylist();
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String unexpandedId = unexpandedPlaylist.id;
					// Each resource id defaults to 0 and must name a string-array resource, since
					// the four arrays are read by id below.
					final int filesId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A missing filename gets past the "" test, so the flag can be true with a
					// null filename, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// The playlist contents come from string array resources.
					Playlist playlist;
					// Checking the cancel flag here skips reading the resources entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						playlist = null;
					} else
					if (unexpandedPlaylist == null) {
						// Not possible.
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (playlistExpander == null) {
								playlist = null;
							} else {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expanded playlist takes its metadata from the unexpanded one
								// and its tracks from the four arrays.
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.category = unexpandedPlaylist.category;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.image = unexpandedPlaylist.image;
								playlist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}

					// Only the early branch above sets this status during EXPAND, because it was
					// set to EXPANDING on entry.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expanding started.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one as the shared
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast, so listeners hear
							// about the expansion even if the save fails.
							savePlaylist(playlist, filename);
						}
					}
				}
			} else

			if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else

			if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED, or ERROR on bad input
	 * or an IOException, setting the status before each broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this store, though it skips cancelling while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				// Not possible.
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * The field is used for broadcasts and by onDestroy, and the stored copy is read by
	 * getStoredStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Store it in SharedPreferences so can read it even if not connected to service.
		SharedPreferences prefs = Audio272230_PlaylistManager.this
				.getSharedPreferences("com.sytabex.musikpopsunda.Audio272230.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a poll right after this call sees the new
				// status.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
