/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static helpers can read progress from any context. A load or expand
 * result is kept in the static loadedPlaylist, which EXPAND and SAVE then read, so a load (or
 * setLoadedPlaylist) has to come first. Outcomes go out as default-category broadcasts carrying
 * the filename, playlist id or status name. CANCEL takes effect in onStartCommand on the main
 * thread, so it can reach a job already running on the worker.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272253_PlaylistManager extends IntentService {
	
	private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.SAVE";
	
	/**
	 * Extra keys used both to read incoming intents and to fill outgoing broadcasts; FILENAME,
	 * PLAYLIST_ID and STATUS appear on the broadcasts.
	 */
	private static final String FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used when the intent has no MAX_AGE_MILLISECS: 1000*60*60*24 = 86,400,000 ms. A value of
	 * zero or less turns off the age check in loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24; // 1 day
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFERENCES = "com.sytabex.musikpopsunda.Audio272253.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives this service instance and is shared through getLoadedPlaylist and
	 * setLoadedPlaylist. EXPAND and SAVE read it, and successful LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so any job later handled by the same instance is also
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcasts send its name as STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio272253_PlaylistManager() {
		super("Audio272253_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			// the store has not finished; cancel it unless the playlist is being saved
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// An unfinished expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// CANCEL is also passed on and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load playlist file
				String filename = intent.getStringExtra(FILENAME);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Returns a playlist only when the status becomes FRESH. Otherwise it returns
					// null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
					// store ended cancelled or failed.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The loaded result is dropped and reported as cancelled if the cancel flag is
					// set, the store reports cancelled, or an earlier expander was cancelled.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// we're not cancelled
						
						if (playlist != null) {
							// the playlist was loaded. Notify the UI.
							if (playlist != null) {
								Intent returnIntent = new Intent();
								returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist itself is not put in the broadcast; receivers fetch
								// it through getLoadedPlaylist, and the status stays FRESH.
								loadedPlaylist = playlist;
								returnIntent.putExtra(FILENAME, filename);
								sendBroadcast(returnIntent);
							}
						} else {
							// playlist loading didn't succeed. Notify the UI.
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells the receiver why loading failed, for example STALE when the
							// file is older than maxAge.
							returnIntent.putExtra(STATUS, status.name());
							returnIntent.putExtra(FILENAME, filename);
							sendBroadcast(returnIntent);
						}
					} else {
						// the load operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand playlist references, optionally save it as an expanded playlist,
				// and broadcast to the UI that it's ready
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// get the resource IDs
					int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(FILENAME);
					
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					
					// The flag is checked only before expanding; a cancel during expand is caught
					// afterwards through expander.isCancelled.
					if (cancelled) {
						// canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// expand it
						if (playlist != null) {
							
							Resources res = getResources();
							
							if (res != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(fileResId);
									String[] titles = res.getStringArray(titleResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(typeResId);
									
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.image = playlist.image;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								
								
							}
						}
					}
					
					// Checked before expanded, so a cancel wins even if expand returned a result.
					if ((expander != null && expander.isCancelled())) {
						// expansion canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						
						// let the UI know
						if (expanded != null) {
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE writes the expanded
							// version.
							loadedPlaylist = expanded;
							returnIntent.putExtra(PLAYLIST_ID, expanded.id);
							sendBroadcast(returnIntent);
						}
						
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or ERROR.
						if (saveAfterExpand) {
							// save it too if requested
							savePlaylist(expanded, filename);
						}
					} else {
						// expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// Reached when there is no loaded playlist; the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save to file
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Creates a new store, loads the file into it and converts it only if it is fresh enough;
	 * failures are reported through the status, not by throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long fileAge = now - store.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 25 hours before now, fileAge
					// is 90,000,000, which is over maxAge, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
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
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status so callers without a service instance can see it. Enum.valueOf
	 * throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * commit writes synchronously, so the status is stored before the next step runs or is
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Sends the current status field, so callers set the status first; a null filename or id is
	 * left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(STATUS, status.name());
		if (filename != null)
			returnIntent.putExtra(FILENAME, filename);
		if (playlistId != null)
			returnIntent.putExtra(PLAYLIST_ID, playlistId);
		sendBroadcast(returnIntent);
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Also true during EXPANDING, since an expand may go on to save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Sets SAVED and broadcasts on success. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the store field, so onDestroy sees this store and leaves it running while
			// the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent returnIntent = new Intent();
				returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				returnIntent.putExtra(FILENAME, filename);
				sendBroadcast(returnIntent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
