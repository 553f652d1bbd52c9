/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. onHandleIntent picks the work from the intent's action and extras. The
 * resulting playlist goes into the static currentPlaylist field rather than into the intent.
 * Progress is recorded by setStatus, both in a volatile field and in private SharedPreferences, so
 * other components can query it through the static getStatus helpers with any ContextWrapper.
 * Cancelling happens on the main thread in onStartCommand, which marks the active store or
 * expander while the worker may still be busy. Expanding and saving act on currentPlaylist, so
 * without an earlier load or setCurrentPlaylist call they end in an error status.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272120_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the persisted status; setStatus writes it
	 * and getStatus reads it, so both must use this same name.
	 */
	static final String PREFS_NAME = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager";
	static final String PREFS_KEY_ACTIVITY_STATUS = "STATUS";

	public static final String LOAD_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.LOAD";
	public static final String EXPAND_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.EXPAND";
	public static final String SAVE_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_BROADCAST = "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.ERROR";

	public static final String PLAYLIST_FILENAME_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_STATUS_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used when a load intent carries no max-age
	 * extra.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	static Playlist getCurrentPlaylist() {
		return Audio272120_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio272120_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Static, so it outlives each service instance and is shared within the process; a successful
	 * load or expand writes it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	

	
	/**
	 * Keeps the in-memory status and persists its enum name with commit(), which writes
	 * synchronously on the calling thread before any broadcast that follows.
	 */
	private void setStatus (PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = this.getSharedPreferences(Audio272120_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(Audio272120_PlaylistManager.PREFS_KEY_ACTIVITY_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
		
		return;
	}
	
	
	static boolean isExpanding (ContextWrapper context) {
		boolean isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}
	
	
	/**
	 * Reads the persisted status, so the answer reflects the last value any instance wrote, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		
		boolean isLoading = false;
		boolean isExpanding = false;
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		isLoading = (status == PlaylistStatus.LOADING);
		isExpanding = (status == PlaylistStatus.EXPANDING);
		
		if (isLoading || isExpanding) {
			result = true;
		}
		
		return result;
	}	
	
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		
		boolean isSaving = false;
		boolean isExpanding = false;
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		isSaving = (status == PlaylistStatus.SAVING);
		isExpanding =  (status == PlaylistStatus.EXPANDING);
		
		if (isSaving || isExpanding) {
			result = true;
		}
		
		return result;
	}	
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(Audio272120_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			
			String statusKey = Audio272120_PlaylistManager.PREFS_KEY_ACTIVITY_STATUS;
			if (preferences.contains(statusKey)) {
				String statusName = preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	
	/**
	 * Puts the current status name in the broadcast, so callers must call setStatus first to
	 * report the right cause; filename and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(Audio272120_PlaylistManager.PLAYLIST_ERROR_BROADCAST);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Audio272120_PlaylistManager.PLAYLIST_STATUS_EXTRA, this.status.name());
		
		if (filename != null) {
			intent.putExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(Audio272120_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		
		
		sendBroadcast(intent);
		
		return;
		
	}
	
	
	/**
	 * Returns a playlist only when the store loaded without being cancelled or failing and the
	 * data is fresh; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the status left as it was when the store was cancelled or failed.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand or onDestroy can mark this load cancelled from the
		// main thread.
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// The time is read before loading, so a slow load does not add to the playlist's
				// age.
				long currentEpochTime = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() == false
					&& this.playlistStore.isFailed() == false) {
					long playlistAge = 0;
					long playlistStoreTime = this.playlistStore.timestamp;
					// Example: a store timestamp of 1,000 and a current time of 86,401,000 give an
					// age of 86,400,000, which still passes with the default maximum; one
					// millisecond more makes it STALE, and so does a negative age from a timestamp
					// in the future.
					playlistAge = currentEpochTime - playlistStoreTime;
					// A non-positive maximum age means the stored playlist never goes stale.
					if (maxAgeMillisecs <= 0L
					   || (playlistAge >= 0
						&& playlistAge <= maxAgeMillisecs)) {
						playlist = playlistStore.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException notFoundException){
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		
		return playlist;
	}
	
	
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage; on success the status becomes SAVED and the filename is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		IOException ioException = null;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);

		this.playlistStore = new Playlist.PlaylistStore(playlist);
		if (this.playlistStore != null) {
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(Audio272120_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
				this.sendBroadcast(intent);
				
			} catch (IOException ioe) {
				ioException = ioe;
			}
		}
		
		if (ioException != null) {
			ioException.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		
		return;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}
	
	
	/**
	 * Stops unfinished work when the service is destroyed; a store is marked cancelled only when
	 * the status is not SAVING, so a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null) {
				if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
					this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
		return;
	}
	
	
	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Audio272120_PlaylistManager() {
		super("Audio272120_PlaylistManager");
	}
	
	/**
	 * IntentService calls this on its worker thread one intent at a time, so load, expand and save
	 * never overlap within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action = null;
		
		Playlist playlist = null;
		
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			
			action = intent.getAction();
			
			if (Audio272120_PlaylistManager.LOAD_PLAYLIST_ACTION.equals(action)) {
				
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
				// A missing extra falls back to one day; a zero or negative value turns off the
				// age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(Audio272120_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS_EXTRA, Audio272120_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even when the store returned nothing.
				if (this.cancelled == true
					|| (this.playlistStore != null && this.playlistStore.isCancelled() == true)
					|| (this.expander != null && this.expander.isCancelled() == true)) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist == null) {
					
					if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio272120_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra lets receivers tell STALE apart from NOT_FOUND,
						// ERROR_LOADING and the other outcomes.
						notLoadedIntent.putExtra(Audio272120_PlaylistManager.PLAYLIST_STATUS_EXTRA, this.status.name());
						notLoadedIntent.putExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
						this.sendBroadcast(notLoadedIntent);
					}
	
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio272120_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist goes through the static field, not the intent, so receivers
						// have to fetch it with getCurrentPlaylist.
						Audio272120_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
						this.sendBroadcast(loadedIntent);
					}
				}
				
			} else if (Audio272120_PlaylistManager.EXPAND_PLAYLIST_ACTION.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio272120_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					

					
					// Each extra must hold a string-array resource id, because these ids go to
					// getStringArray below; a missing one defaults to 0.
					int filesResId = intent.getIntExtra(Audio272120_PlaylistManager.PLAYLIST_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(Audio272120_PlaylistManager.PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(Audio272120_PlaylistManager.PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(Audio272120_PlaylistManager.PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
					// An empty filename turns off saving after expanding; a null filename lets the
					// flag through, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(Audio272120_PlaylistManager.PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					// A cancel that arrived before expanding started ends here, with the playlist
					// id in the error broadcast.
					if (this.cancelled == true) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						return;
						
					} else {

						

						Resources res = this.getResources();
						if (res != null) {
							
							// Stored in a field so that a cancel or onDestroy on the main thread
							// can stop the expansion midway.
							this.expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							
							if (this.expander != null) {
	
								// The four arrays are passed to expand in this order; the copied
								// description, category, author and image carry the playlist's
								// metadata onto the rebuilt result.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.image = playlist.image;
								playlist = this.expander.expand(
												files, 
												titles, 
												descriptions,
												trackTypes).build();

							
							} else {
								
								playlist = null;
							}
							
						} else {
							
							playlist = null;
						}
						
					}
					
					// A cancelled expander takes precedence over any result, so a playlist built
					// during a cancel is not published.
					if (this.expander != null && this.expander.isCancelled() == true) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						
					} else {
						if (playlist == null) {
							
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
	
						} else {
							
							this.setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Audio272120_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist; only its id goes
								// in the broadcast.
								Audio272120_PlaylistManager.currentPlaylist = playlist;
								expandedIntent.putExtra(Audio272120_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
								this.sendBroadcast(expandedIntent);
							}
							
							// Saving runs right after on the same worker thread, so its SAVED or
							// ERROR_SAVING outcome follows the EXPANDED broadcast.
							if (saveAfterExpanding == true) {
								this.savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio272120_PlaylistManager.SAVE_PLAYLIST_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				playlist = Audio272120_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(Audio272120_PlaylistManager.PLAYLIST_FILENAME_EXTRA);
				this.savePlaylist(playlist, filename);
				
			} else if (Audio272120_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
		
		return;
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the queued work; a cancel sets the
	 * flag, marks the active store or expander, and then asks the service to stop.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (Audio272120_PlaylistManager.CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Cancel intents are passed on too, so they are queued like any other, but their branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
