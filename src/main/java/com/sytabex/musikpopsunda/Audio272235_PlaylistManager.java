/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * All three actions share the current playlist through a static field. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through the static status helpers while work runs. Results go out as broadcasts: loaded, not
 * loaded, expanded, saved, or an error intent carrying the status name. A CANCEL intent is handled
 * in onStartCommand on the main thread, which flags the store and expander so the worker notices
 * after its current step.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272235_PlaylistManager extends IntentService {

	/**
	 * Expander of the running EXPAND request, held in a field so that onStartCommand and onDestroy
	 * can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Store used by the latest load or save; each call replaces it, and the main thread may mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND in the same
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio272235_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Process-wide playlist: a successful load or expand replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio272235_PlaylistManager() {
		super("Audio272235_PlaylistManager");	
	}
	
	
	/**
	 * Sets the field first, then persists the name with commit, which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272235.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These checks read the persisted status rather than the field, so any context can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored string matches
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272235.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				return PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns the deserialized playlist only when the load is neither cancelled nor failed and the
	 * file is fresh. Otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING giving the
	 * reason; a cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// See if file is stale
					long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less disables the check, and a timestamp in the
					// future counts as stale. Example: with max 86400000 and a timestamp 90000000
					// ms before now, age 90000000 exceeds the max, so the status becomes STALE and
					// null is returned.
					if (maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}	
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or empty name fails with ERROR_SAVING and an error broadcast. Otherwise the
	 * playlist is wrapped in a new store and saved, and PLAYLIST_SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the store's state alone, so the write is
		// not cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistStore(pl);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			// Notify any receivers that playlist file has been saved
			Intent innerIntent = new Intent();
			innerIntent.setAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
			innerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(innerIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the error status before calling;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent innerIntent = new Intent();
		innerIntent.setAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.ERROR");
		innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		innerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			innerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			innerIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		sendBroadcast(innerIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A pending or running store is marked CANCELLED unless a save is under way. The expander is
	 * cancelled either way, and the status is left as it is.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING ) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		// Stop any expansion in progress, but don't reset status
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier request. The intent still goes to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// LOAD: the maximum age defaults to 86400000 ms, one day, when the extra is absent.
		if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent
					.getLongExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000l);
			// A missing or empty filename fails at once with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
			} else {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// Playlist file has been found, successfully loaded, and
						// deserialized
						Intent innerIntent = new Intent();
						innerIntent
								.setAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_LOADED");
						innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						Audio272235_PlaylistManager.currentPlaylist = loadedPlaylist;
						innerIntent
								.putExtra(
										"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(innerIntent);
					}
				} else {
					// Notify any receivers that playlist file was not loaded
					Intent innerIntent = new Intent();
					innerIntent
							.setAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist set, such as STALE or NOT_FOUND; it stays
					// LOADING when the store reported failure.
					innerIntent.putExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
							status.name());
					innerIntent.putExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(innerIntent);
				}
			}
		} else if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.EXPAND".equals(action)) {		
			// EXPAND builds a new playlist from the current one plus four parallel string-array
			// resources given by id; an absent id extra defaults to 0.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist pl = Audio272235_PlaylistManager.currentPlaylist;
			String oldId = null;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			} 
			oldId = pl.id;
			
			int filesResId = intent.getIntExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
			// The save flag is read only when the filename extra is not the empty string.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;

			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, pl.id);
				return;

			} else if (pl != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander keeps the original id and title and copies author, category,
					// description and image. expand then adds tracks from the four arrays, and
					// build returns the result.
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (playlistExpander != null) {
						String[] filenames = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r
								.getStringArray(descriptionsResId);
						String[] trackTypesStrings = r
								.getStringArray(trackTypesResId);
						playlistExpander.author = pl.author;
						playlistExpander.category = pl.category;
						playlistExpander.description = pl.description;
						playlistExpander.image = pl.image;
						expandedPlaylist = playlistExpander.expand(filenames, titles,
								descriptions, trackTypesStrings).build();
					}
				}
			}
			// Expander cancellation takes precedence over a built result. oldId identifies the
			// playlist that was being expanded.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
			
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, oldId);
			} else if (expandedPlaylist != null) {
				// Playlist has been successfully expanded

				setStatus(PlaylistStatus.EXPANDED);

				if (expandedPlaylist != null) {
					// Notify any receivers that expanded playlist is ready
					Intent innerIntent = new Intent();
					innerIntent.setAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is swapped before the broadcast, so receivers reading it get
					// the expanded list.
					Audio272235_PlaylistManager.currentPlaylist = expandedPlaylist;
					innerIntent.putExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					sendBroadcast(innerIntent);
				}

				// The save runs on the same worker thread after EXPANDED is broadcast. Its SAVING,
				// SAVED or ERROR_SAVING status then replaces EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Notify listeners that expanding failed
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, oldId);
				
			}
		} else if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.SAVE".equals(action)) {

			// SAVE writes whatever currentPlaylist holds; a null playlist or empty name ends in
			// ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent
					.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.CANCEL".equals(action)) {
			// See onStartCommand instead
		}
	}
}
