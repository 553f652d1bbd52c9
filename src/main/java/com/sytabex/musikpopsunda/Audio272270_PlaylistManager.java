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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, so it reaches a job that is already running. Status is kept in shared
 * preferences so other components can read it through the static getters.
 */
public class Audio272270_PlaylistManager extends IntentService {

	/**
	 * Actions for incoming intents
	 */
	static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.SAVE";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile and replaced on every load or save; cancel acts on whichever store is current.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** whether a cancel request has been received */
	private volatile boolean cancelled;

	public Audio272270_PlaylistManager() {		
		super("Audio272270_PlaylistManager");
	}

	/**
	 * Get the currently loaded/expanded playlist. 
	 * May be null if no attempt has been made to load or expand a playlist, or 
	 * if there was an error.
	 * 
	 * @return Playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a stream of track data previously saved in file storage, into a playlist.
	 * It is expected that the track data in the stream was saved previously using 
	 * {@link Playlist.PlaylistStore#write}
	 * @param filename File name for the input stream 
	 * @param maxAge Maximum age in milliseconds of the data in the stream, or 0 to ignore
	 * the age of the data. Streams that are older than the max age will not be loaded.
	 * @return A Playlist created from the input stream, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		long current = 0;
		long age = 0;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Time is taken before the read, so the read's own duration does not add to the
				// age.
				current = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// Cancelled, or no data to load
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					loaded = null;

				} else {

					/*
					 * Check the age of the saved data, but only if a non-zero age is specified
					 */
					age = current - playlistStore.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						loaded = null;
						setStatus(PlaylistStatus.STALE);

					} else {
						loaded = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException fnfe) {
				loaded = null;
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				loaded = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	/**
	 * Retrieve the current status of this service's playlist manager.<br>
	 * {@link PlaylistStatus}
	 * @param context Context to use to retrieve status from shared preferences
	 * @return Last recorded status for this service's playlist manager, or {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences("com.sytabex.musikpopsunda.Audio272270.PlaylistManager", Context.MODE_PRIVATE);

		// The stored string must be a PlaylistStatus constant name, or valueOf throws.
		if (prefs != null && prefs.contains("STATUS")) {
			pl_status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return pl_status;
	}

	/**
	 * Set the current playlist to use in the service 
	 * @param playlist to use in the service
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist into persistent file storage, and broadcast an 
	 * intent to show that the playlist has been saved.
	 * @param playlist Playlist to be saved
	 * @param filename Name of file in which the playlist should be saved 
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				// SAVED is recorded before the broadcast, so receivers that query the status
				// already see it.
				setStatus(PlaylistStatus.SAVED);

				/*
				 * Broadcast an intent to announce it
				 */
				Intent result = new Intent();
				result.setAction("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();    

				// Fall through into error handling
			}
		}

		// Reached on invalid arguments or when the write fails.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the recorded status of the playlist manager.  
	 * It is used to determine what the manager is doing, and so manage responses to 
	 * intent actions in {@link #onHandleIntent}
	 * @param pl_status {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus pl_status) {
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		status = pl_status;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272270.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", pl_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an intent indicating that the one or more errors have occurred 
	 * in the playlist manager
	 * @param filename Filename that has been affected, or null
	 * @param id Playlist id that has been affected, or null
	 */
	private void broadcastError(String filename, String id) {
		Intent result = new Intent();
		result.setAction("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so callers must call setStatus first.
		result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		sendBroadcast(result);
	}

	/**
	 * @param context Context to use to retrieve status from shared preferences
	 * @return true if the playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pl_status = getStatus(context);

		return pl_status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context to use to retrieve status from shared preferences
	 * @return true if the playlist manager is currently loading or expanding a playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pl_status = getStatus(context);

		// EXPANDING counts as loading too.
		return pl_status == PlaylistStatus.LOADING || pl_status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context to use to retrieve status from shared preferences
	 * @return true if the playlist manager is currently saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pl_status = getStatus(context);

		// EXPANDING also counts as saving, because an expand may save its result afterwards.
		return pl_status == PlaylistStatus.SAVING || pl_status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		/*
		 *  If load or expand is still running, abort it
		 */
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {

			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 *  The IntentService calls this method from the default worker thread with the intent that 
	 *  started the service. When this method returns, IntentService stops the service 
	 *  as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, id; 
		long max_age;
		Intent result;
		boolean save_expanded; 
		int files_id, titles_id, descriptions_id, types_id;

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 h) when no max age is supplied.
				max_age = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);

					// Cancelled, or a load or expand operation was cancelled
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// STATUS holds what loadPlaylist recorded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the data was empty.
						result = new Intent();
						result.setAction("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);

					} else {

						if (playlist != null) {

							/*
							 * Broadcast an intent to announce that the playlist is loaded
							 */
							result = new Intent();
							result.setAction("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);

							result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					}

				} else {
					// A null or empty filename counts as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist old_playlist = getCurrentPlaylist();
				Playlist new_playlist = null;

				// Expanding needs a loaded playlist; without one the error broadcast has no id.
				if (old_playlist != null) {
					id = old_playlist.id;
					// All four resource ids must be supplied, because 0 is not a valid resource id
					// and getStringArray would throw Resources.NotFoundException.
					files_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptions_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					types_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save_expanded = !"".equals(filename) && intent.getBooleanExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					/*
					 * Cancelled
					 */
					if (cancelled) {
						new_playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist.id);
						return;

					} else if (old_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);

							if (playlistExpander != null) {

								String[] files = resources.getStringArray(files_id);
								String[] titles = resources.getStringArray(titles_id);
								String[] descriptions = resources.getStringArray(descriptions_id);
								String[] types = resources.getStringArray(types_id);

								// Copy the old playlist's details into the expander
								playlistExpander.image = old_playlist.image;
								playlistExpander.author = old_playlist.author;
								playlistExpander.description = old_playlist.description;
								playlistExpander.category = old_playlist.category; 

								new_playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					/*
					 * Expanding was cancelled
					 */
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						/*
						 * Broadcast an intent to announce that the playlist is expanded
						 */
						if (new_playlist != null) {
							result = new Intent();
							result.setAction("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is set before the broadcast, so receivers see the
							// expanded playlist.
							setCurrentPlaylist(new_playlist);

							result.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
							sendBroadcast(result);
						}

						/*
						 * Optionally save the expanded playlist
						 */
						if (save_expanded) {
							// Runs after EXPANDED is announced; status then moves on to SAVED or
							// ERROR_SAVING.
							savePlaylist(new_playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);

				/*
				 * The cancel action is handled in onStartCommand
				 */  
			} else if (ACTION_CANCEL.equals(action)) { 
			}    
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null) {
				// onStartCommand runs on the main thread right away, while onHandleIntent would
				// queue CANCEL behind the running job.
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;

					if (playlistStore != null) {
						playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
					}

					if (playlistExpander != null) {
						playlistExpander.cancel();
					}

					// Once the service is destroyed, intents still queued behind the current job
					// are not handled.
					stopSelf();
				}
			}
		}

		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}
}
