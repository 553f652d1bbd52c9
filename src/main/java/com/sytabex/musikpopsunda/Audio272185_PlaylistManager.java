package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, save and expand playlists. A background service that handles Intent
 * requests on a worker thread.
 */
public class Audio272185_PlaylistManager extends IntentService {

	/** The name for the new worker thread. */
	private static final String SERVICE_NAME = "Audio272185_PlaylistManager";

	/** The name of the SharedPreferences file used to store the status across multiple writes */
	private static final String PREF_FILE_NAME = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager";

	/** The preference key of the stored status. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Each action is matched by exact string in onHandleIntent. CANCEL is also caught in
	 * onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age of a cached playlist: one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/** The last loaded playlist. */
	private static Playlist loadedPlaylist;

	/** The playlist file store task. */
	private volatile Playlist.PlaylistStore fileStore;

	/** The playlist expander task. */
	private volatile Playlist.PlaylistExpander expander;

	/** Whether a cancel request has been received. */
	private volatile boolean cancelled;

	/** The playlist manager status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create the service with its worker thread name.
	 */
	public Audio272185_PlaylistManager() {
		 // IntentService calls onHandleIntent on one worker thread with this name, one intent at a
		 // time.
		 super(SERVICE_NAME);
	}

	/** Get the most recently loaded playlist.
	 * @return the playlist
	 */
	static Playlist getLoadedPlaylist() {
		Playlist result = null;

		result = loadedPlaylist;

		return result;
	}

	
    /**
     * Load a playlist from a stored file.
     * @param fileName 
     * @param maxAgeMillis maximum age in milliseconds, 0 or less to disable the check
     * @return	the playlist
     */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist result = null;
		fileStore = new Playlist.PlaylistStore();
		
		if (fileStore != null ) {
			
			// FileNotFoundException is caught before IOException, its superclass. Swapping the two
			// catches does not compile.
			try {

				// Get the current date/time
				long now = System.currentTimeMillis();

				// Attempt to load the file
				fileStore.load(Audio272185_PlaylistManager.this, fileName);
				
				// A cancelled or failed load leaves the result null and the status unchanged, so
				// it stays at the LOADING set by onHandleIntent.
				if (!(fileStore.isCancelled() || fileStore.isFailed())) {

					// Check to see if the playlist cache has been disabled
					if (maxAgeMillis <= 0) {
						// A limit of 0 or less reads the file whatever its age.
						result = fileStore.toPlaylist(this);		
						setStatus(PlaylistStatus.FRESH);
					} else {

						// Check whether the playlist has expired
						long age = now - fileStore.timestamp;
						// A modification time in the future gives a negative age and also counts
						// as stale. Example: with the default limit, a file written 25 hours ago
						// has age 90,000,000 ms > 86,400,000, so it is STALE and nothing is read.
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = fileStore.toPlaylist(this);						
							setStatus(PlaylistStatus.FRESH);
						}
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
	 * Set the static playlist with a new playlist. The playlist can be set to null
	 * to release the memory held by the previous playlist    
	 * 
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) 
	{
		loadedPlaylist = playlist;
	}

	/** Get current playlist manager status.
	 * 
	 * @return	the current status value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// UNKNOWN is returned while no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get the player preferences
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, ContextWrapper.MODE_PRIVATE);		
		if (preferences != null) {
			
			// Query the stored status from the preferences
			if (preferences.contains(PREF_STATUS)) {
				String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()); 
				// The stored name must match a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException. Renaming a constant breaks statuses already saved.
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}

	
	/**
	 * Save the playlist to a file for subsequent loading.
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{

		// A null playlist or a null or empty name skips the file and falls through to the
		// ERROR_SAVING report below.
		if ((playlist != null) && (fileName != null) && (!("".equals(fileName)))) {

			setStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistStore(playlist);
			
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(Audio272185_PlaylistManager.this,  fileName);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved intent
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);				
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);					
				
	        	// Returning here skips the error status and broadcast that follow.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for rejected arguments and for an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set the playlist manager status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)  {

		// Remember the status locally
		this.status = status;

		// Store the status in the preferences
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {	

				// Set the preference value from the status name
				editor.putString(PREF_STATUS, status.name());
				// The static status queries read only the preferences, never this field. commit
				// writes the change before returning.
				editor.commit();
			}
		}

	}

	/**
	 * Construct and send an error broadcast intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is sent as it stands, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	
	/**
	 * Check to see if the playlist is being expanded.
	 * 
	 * @return true if the playlist manager is still expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = getStatus(context);

		result = (status == PlaylistStatus.EXPANDING);

		return result;
	}


	/** Check to see if the playlist is being loaded or expanded.
	 * 
	 * @return true if the playlist manager is still loading.
	 */
	static boolean isLoading(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving.
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		
		return result;
	}
	

	/** Check whether the playlist manager is busy saving or expanding tracks. 
	 * 
	 * @return true if the playlist manager is busy saving.
	 */
	static boolean isSaving(ContextWrapper context) {

		boolean result = false;

		PlaylistStatus status = getStatus(context);

		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		
		return result;
	}

	
	@Override
	public void onCreate() {

		super.onCreate();

	}

	/** Implement onDestroy() to perform cleanup operations such as stopping all
	 *  remaining tasks.
	 */
	@Override
	public void onDestroy()  {
		
		// Check for an existing file store task unless a playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (fileStore != null)
				&& (fileStore.isPending() || fileStore.isRunning()))				
		{
			// Tell the task to cancel as soon as possible
			fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}	

		// Check for an existing playlist expander task
		if ((expander != null) && ((expander.isPending() || expander.isRunning()))) {
			
			// Cancel the expander loading operation.
			expander.cancel();			
		}
		
		// Load tasks and expanders were flagged above. A store task is left to finish while the
		// status is SAVING.
		super.onDestroy();

	}
	
	/** 
	 * Handle a request to perform an operation in the background.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

	    		// LOADING is stored before the filename check, so a missing name still ends as
	    		// ERROR_LOADING with a broadcast.
	    		setStatus(PlaylistStatus.LOADING);

	    		// Get load file name extra
	    		String fileName = intent.getStringExtra(EXTRA_FILENAME);

	    		// Get stale playlist timeout extra
	    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

	    		// Check that the intent supplied a filename
	    		if ((fileName != null) && !"".equals(fileName)) {

		    		// After loading, a cancel from the flag or from either task's state reports
		    		// CANCELLED_LOADING and drops any playlist that was read.
		    		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
		    		
		    		// Check for a cancel request
		    		if (!cancelled && ((fileStore == null) || (!fileStore.isCancelled())) 
		    				&& ((expander == null) || (!expander.isCancelled()))) {			    			

		    			// Did we find a playlist? 
		    			if (playlist != null) {

		    				if (playlist != null) {

		    					// Broadcast playlist loaded intent
		    					Intent playlistIntent = new Intent();
		    					playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast so receivers
								// calling getLoadedPlaylist get it.
								loadedPlaylist = playlist;
		    					playlistIntent.putExtra(EXTRA_FILENAME, fileName);
		    					sendBroadcast(playlistIntent);
		    				}
		    			} else {

		    				// Broadcast playlist not loaded intent
		    				Intent playlistIntent = new Intent();
		    				playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    				// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
		    				// ERROR_LOADING, or LOADING when the store task failed without an
		    				// exception.
		    				playlistIntent.putExtra(EXTRA_STATUS, status.name());
		    				playlistIntent.putExtra(EXTRA_FILENAME, fileName);

		    				sendBroadcast(playlistIntent);
		    			}
		    		} else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(fileName, null);
		    		}	

	        	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(fileName, null);
	        	}
				
			} else if (ACTION_EXPAND.equals(action)){

				// The template is the playlist left by the last LOAD or EXPAND. Without one the
				// request ends as ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the last loaded playlist
				Playlist playlistTemplate = loadedPlaylist;

				if (playlistTemplate != null) {

					// Get the playlist ID
					String playlistId = playlistTemplate.id;

					// Get tracks resource extra
					int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// Get names resource extra
					int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					// Get descriptions resource extra
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					// Get track types resource extra
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get the playlist file name extra
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// Check if a filename was given, and we should save the expanded playlist
					boolean saveAfterExpand = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist;

					// Check for a cancel event
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistTemplate.id);
						playlist = null;
						return;
					} else if (playlistTemplate != null) {

						// Get the resources from the main application
						Resources resources = getResources();
						if (resources != null) {

							// Create a new playlist
							expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
							if (expander != null) {

								// Create arrays for the URLs, names, descriptions and track types
								String[] tracks = resources.getStringArray(tracksResId);
								String[] names = resources.getStringArray(namesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Execute the expand request
								Playlist.PlaylistExpander playlistExpander = expander;
								// Only id and title go through the constructor, so the rest of the
								// template's metadata is copied before expand.
								playlistExpander.description = playlistTemplate.description;
								playlistExpander.category = playlistTemplate.category;
								playlistExpander.author = playlistTemplate.author;
								playlistExpander.image = playlistTemplate.image;
								playlist = playlistExpander.expand(tracks, names, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// Expander cancellation is checked before the result, so a cancel wins even
					// when a playlist was produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Did we expand a playlist?
						if (playlist != null) {

							// Broadcast playlist expanded intent
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Load the expanded playlist
							loadedPlaylist = playlist;
							// loadedPlaylist was replaced before the broadcast, so the next EXPAND
							// starts from the expanded playlist.
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(playlistIntent);					
						}

						// saveAfterExpand is also true when no filename extra was given.
						// savePlaylist then rejects the null name and reports ERROR_SAVING after
						// EXPANDED.
						if (saveAfterExpand) {
							savePlaylist(playlist, fileName);						
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				
			} else if (ACTION_SAVE.equals(action)){

				setStatus(PlaylistStatus.SAVING);
				// This saves whatever the last LOAD or EXPAND stored. With none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));						

			} else if (ACTION_CANCEL.equals(action)){

				// Cancel requests are handled in onStartCommand()
			}
        }
	}


	/** onStartCommand. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A CANCEL intent requests the service to stop ASAP.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			// Cancel is handled here because a queued intent reaches onHandleIntent only after the
			// current request ends. The flag is never cleared, so later LOAD or EXPAND requests on
			// this instance also end as cancelled.
			cancelled = true;
			
			// Check for an existing file store task
			if (fileStore != null) {

				// Tell the task to cancel as soon as possible
				fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}	

			// Check for an existing playlist expander task
			if (expander != null) {

				// Cancel the expander loading operation.
				expander.cancel();			
			}

			// Stop the service
			stopSelf();
		}
		
		// The superclass still queues CANCEL, and onHandleIntent ignores it.
		return super.onStartCommand(intent,flags,startId);
	}
}
