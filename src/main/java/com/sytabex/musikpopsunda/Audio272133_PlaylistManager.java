/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and handles cancel requests at once in onStartCommand on the main thread. Each step
 * writes a PlaylistStatus both to the volatile status field and to private SharedPreferences, so
 * other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * helpers. Outcomes are reported as broadcasts with CATEGORY_DEFAULT. The static currentPlaylist
 * links the requests: a successful load sets it, expand replaces it with an expanded copy, and
 * save writes it to a file. Cancel sets flags on the running store or expander, which the worker
 * checks between steps.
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

public class Audio272133_PlaylistManager extends IntentService {

	/**
	 * Preferences file, opened in private mode, where updateStatus stores the status under
	 * SHARED_PREFERENCES_KEY_STATUS and readStatus reads it back.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager";
	
	/**
	 * Actions dispatched in onHandleIntent; CANCEL only has effect in onStartCommand, and its
	 * queued intent is then ignored by the worker.
	 */
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.EXPAND";	
	public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.SAVE";	
	public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.action.CANCEL";	
	
	/**
	 * Extras read from request intents and also put on result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";	
	
	public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272133.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	
	public static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";	
	/**
	 * Used when a load intent has no max-age extra; a max age of zero or less turns off the
	 * staleness check in loadPlaylist.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;				// 24 hours
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError copies its name into the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set by onStartCommand on the main thread while the worker may be mid-request, and checked by
	 * the worker after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Store of the current load or save, kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;	
	
	/**
	 * Static, so the playlist outlives a stopped service instance and is shared with callers
	 * through the getter and setter below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio272133_PlaylistManager() {
		
		// The name is given to IntentService for its worker thread.
		super("Audio272133_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// Written before anything else, so readStatus callers see LOADING while the file
				// is read.
				updateStatus(PlaylistStatus.LOADING);					
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Load playlist from file
				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING if the store was cancelled or failed, and returns non-null
					// only when FRESH.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any of the three cancellation flags wins over a loaded result, so a
					// cancelled load never replaces currentPlaylist.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);						
					} else if (playlist != null) {				
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							
							// currentPlaylist changes only on a fresh load; stale or missing files
							// leave the previous playlist in place.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							

						// The receiver learns why nothing loaded from this status, for example
						// STALE when the file is older than maxAge.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);						
					}
				} else {					
					// A null or empty filename skips the file store entirely.
					updateStatus(PlaylistStatus.ERROR_LOADING);										
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
			
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					Playlist newPlaylist = null;  
					boolean saveAfterExpanding = false;				
					
					// Kept so error broadcasts can name the playlist even after expansion has run.
					String currentPlaylistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);										
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);					
					
					// savePlaylist itself rejects a null or empty name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}					
					
					// Cancellation before expansion returns early, leaving currentPlaylist
					// untouched.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);										
						broadcastError(null, playlist.id);					
						return;
					} else if (playlist != null) {
						
						// Retrieve all data from resources
						Resources res = getResources();					
						if (res != null) {
							// Stored in the field before expanding so a cancel arriving meanwhile
							// can reach it through expander.cancel().
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Four string arrays from resources, passed together to expand.
								String[] files = res.getStringArray(filesResId);
								
								String[] trackTitles = res.getStringArray(titlesResId);
								
								String[] trackComments = res.getStringArray(descriptionsResId);
								
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The id and title go through the constructor; the remaining
								// metadata is copied from the current playlist.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;										
								
								newPlaylist = expander
										.expand(files, trackTitles, trackComments, trackTypes)
										.build();
							}	
						}
					}
					
					// A cancel during expansion is reported even if expand produced a playlist,
					// and that playlist is dropped.
					if (expander != null && expander.isCancelled()) {
						// Expansion is cancelled at this point
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);										
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);										
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);										

							// Replaced only after a successful expansion, so on error the old
							// playlist stays current.
							currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is only briefly visible.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);							
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);										
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}					
				
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);					
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it works from any component without binding; EXPANDING also
	 * counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts too, since an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
	 * parsed back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences  preferences = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			} 			
		}
		
		return result;
	}	
	
	/**
	 * commit() writes synchronously, so the new status is readable through readStatus before any
	 * broadcast that follows is sent.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences  preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers update the status first; for example, a
	 * cancelled load sends CANCELLED_LOADING with the filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio272133_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		
		intent.putExtra(Audio272133_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(Audio272133_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Audio272133_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}		
		
		sendBroadcast(intent);		
	}
	
	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
	 * instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel operation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}				
			
			// Asks the service to stop, which leads to onDestroy cancelling anything still
			// pending; the intent is still passed to super below.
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
		
		// A store that is saving is left to finish, but a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING // A save in progress is not interrupted
				&& fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() 
				|| expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the load finishes neither cancelled nor failed and the file's
	 * timestamp is within maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;
		
		fileStore = new Playlist.PlaylistStore();
		
		if (fileStore != null) {
			try {
				
				// The time is taken before loading, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);
				
				if (!fileStore.isCancelled() // Loading is not cancelled
						&& !fileStore.isFailed()
						) {
					
					// Example: a timestamp ten hours old gives age 36,000,000, which is under the
					// default 86,400,000, so the playlist is FRESH. A negative age, meaning a
					// timestamp in the future, counts as STALE.
					long age = now - fileStore.timestamp;
					
					if (maxAge > 0 
							&& (age < 0
									|| age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);						
					} else {
						result = fileStore.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);				
					}					
				}					
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * bad name or an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			
			updateStatus(PlaylistStatus.SAVING);						
			
			// Kept in the field with status SAVING, so onDestroy does not cancel this save.
			fileStore = new Playlist.PlaylistStore(playlist);
			
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					
					updateStatus(PlaylistStatus.SAVED);										
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);							
					
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);										
					broadcastError(filename, null);				
				}
			}} else {
				
				updateStatus(PlaylistStatus.ERROR_SAVING);										
				broadcastError(filename, null);			
			}
	}	
}
