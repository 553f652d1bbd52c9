/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests on one shared playlist, handling them
 * one at a time on its worker thread and reporting each outcome as a broadcast intent. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * LOAD reads a file through PlaylistStore and makes it the current playlist if it is fresh enough.
 * EXPAND builds a fuller playlist from four string-array resources with PlaylistExpander and can
 * then save it, while SAVE writes the current playlist to a file. A CANCEL intent is acted on at
 * once in onStartCommand, which marks the in-flight store or expander cancelled and stops the
 * service, and the worker's CANCEL branch does nothing.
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

public class Audio272242_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist. A
	 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it as input, so either one
	 * with nothing loaded takes its error path.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last value written by setStatus. broadcastError and the not-loaded broadcast send its name,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL in onStartCommand and read by the worker thread. Nothing in this class
	 * clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the in-flight store or expander so that onStartCommand and onDestroy, on the main
	 * thread, can mark it cancelled. Volatile lets those threads see the latest reference.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio272242_PlaylistManager() {
		super("Audio272242_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the store loaded it without cancellation or failure and it is
	 * young enough, and returns null otherwise. The status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the store reports cancelled or failed. For example, a
	 * 24-hour limit with a file saved 25 hours ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long max_age_ms) {
		Playlist result = null;
		// Publishing the store before load lets a concurrent CANCEL set its state while the read
		// is running.
		fileStore = new Playlist.PlaylistStore();
		final Playlist.PlaylistStore store = fileStore;
		
		if (store != null) {
			try {
				// Captured before loading, so the age is measured from the start of the read.
				final long now = System.currentTimeMillis();
				
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.isFailed()) {
					// A playlist was found and loaded without errors.
					long elapsed = now - store.timestamp;
					// A limit of zero or less turns the age check off. Otherwise elapsed must lie
					// in 0..max_age_ms, so a timestamp ahead of now counts as stale. For example,
					// a limit of 86400000 and an elapsed time of 3600000 gives FRESH.
					if (max_age_ms <= 0 || (elapsed >= 0 && elapsed <= max_age_ms)) {
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// File not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error reading file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the value setStatus persisted under the same file and key, and returns UNKNOWN when
	 * nothing has been written yet. valueOf throws IllegalArgumentException if the stored string
	 * is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272242.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. An IOException during the save falls through to that same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		fileStore = new Playlist.PlaylistStore(playlist);
    		final Playlist.PlaylistStore store = fileStore;
    		if (store == null) {
    			return;
    		}
    		try {
    			store.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			// Send a broadcast intent to indicate successful
    			// completion of the save.
    			Intent intent = new Intent();
    			intent.setAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
    			
    			sendBroadcast(intent);
    			// Returning here skips the shared error path below.
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	final SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272242.PlaylistManager", Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
    	if (editor != null) {
    		editor.putString("STATUS", newStatus.name());
    		editor.commit();
    	}
    }
	
	/**
	 * Adds the filename and the playlist id only when they are non-null, so a receiver can tell
	 * from the extras which one the failing request carried.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * isLoading and isSaving both count EXPANDING as busy, as isExpanding does, so all three
     * report true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	final Playlist.PlaylistStore store = fileStore;
    	// The store is cancelled only when the status is not SAVING, so a save in progress is left
    	// to finish. A pending or running expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
    		store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    	}
    	final Playlist.PlaylistExpander ex = expander;
    	if (ex != null && (ex.isPending() || ex.isRunning())) {
    		ex.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one by one on a single worker thread, so LOAD,
		// EXPAND and SAVE never overlap within this service.
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	Playlist loaded_playlist = null;
	        	final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
	        	// When the extra is absent, the maximum age defaults to 86400000 ms.
	        	final long max_age_ms = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} else {
	        		// Try to load the playlist from a local file.
	        		loaded_playlist = loadPlaylist(filename, max_age_ms);
	        		// Cancellation is checked first, so a cancelled request reports
	        		// CANCELLED_LOADING even if a playlist came back.
	        		if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			// Cancelled, so load did not return a real result.
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (loaded_playlist != null) {
	        			// The playlist was found and could be loaded.
	        			if (loaded_playlist != null) {
	        				// Send a broadcast intent to indicate successful
	        				// completion of the load.
		        			Intent loadedIntent = new Intent();
		        			loadedIntent.setAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The playlist becomes current before the broadcast, so a receiver
		    				// that calls getCurrentPlaylist sees it.
		    				setCurrentPlaylist(loaded_playlist);
		    				loadedIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		    				sendBroadcast(loadedIntent);
			    		}
	        		} else {
	        			// The playlist was not found or, for some reason,
	        			// could not be loaded.  Send a broadcast intent
	        			// to indicate unsuccessful completion.
	        			Intent notLoadedIntent = new Intent();
	        			notLoadedIntent.setAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
	        			// ERROR_LOADING, or LOADING when the store reported cancelled or failed.
	        			notLoadedIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
	        			notLoadedIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
	        			sendBroadcast(notLoadedIntent);
	        		}
	        	}
	        } else if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist_to_expand = currentPlaylist;
	        	if (playlist_to_expand != null) {
	        		// Kept so that error broadcasts after the expansion can still name the
	        		// playlist.
	        		final String playlist_id = playlist_to_expand.id;
		        	// Each missing resource id defaults to 0, and getStringArray throws
		        	// Resources.NotFoundException for an id that does not resolve.
		        	final int files_array_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
		        	final int titles_array_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	final int descriptions_array_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	final int track_types_array_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
		        	// An empty filename forces this to false. A null filename still lets it be
		        	// true, and savePlaylist then reports ERROR_SAVING.
		        	final boolean save_after_expanding = ("".equals(filename) ? false :
		        		intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        	
		        	Playlist expanded_playlist = null;
		        	// A CANCEL that arrived earlier ends the request here, before any resource is
		        	// read.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist_to_expand.id);
		        		return;
		        	} else if (playlist_to_expand != null) {
		        		final Resources res = getResources();
		        		if (res != null) {
			        		// The expander is stored in the field before it runs so that a CANCEL
			        		// or onDestroy can call cancel on it mid-expansion.
			        		expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.title);
			        		final Playlist.PlaylistExpander ex = expander;
			        		if (ex != null) {
			        			final String[] files_array = res.getStringArray(files_array_id);
			        			final String[] titles_array = res.getStringArray(titles_array_id);
			        			final String[] descriptions_array = res.getStringArray(descriptions_array_id);
			        			final String[] track_types_array = res.getStringArray(track_types_array_id);
			        			// The metadata is copied from the current playlist, and the tracks
			        			// come from the four parallel arrays.
			        			ex.description = playlist_to_expand.description;
			        			ex.category = playlist_to_expand.category;
			        			ex.image = playlist_to_expand.image;
			        			ex.author = playlist_to_expand.author;
			        			expanded_playlist = ex.expand(files_array, titles_array, descriptions_array,
			        					track_types_array).build();
			        		}
		        		}
		        	}
		        	// Cancellation is tested before the result, just as for LOAD.
		        	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist_id);
		        	} else if (expanded_playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		if (expanded_playlist != null) {
		        			// The playlist was expanded.
		        			// Send a broadcast intent to indicate successful
		        			// completion of the expansion.
			    			Intent expandedIntent = new Intent();
			    			expandedIntent.setAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist becomes current before the broadcast and
			    			// before the optional save, which writes this same object.
			    			currentPlaylist = expanded_playlist;
			    			expandedIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
			    					expanded_playlist.id);
			    			sendBroadcast(expandedIntent);
			    		}
		        		// The save moves the status through SAVING to SAVED or ERROR_SAVING, so a
		        		// successful expand-and-save ends with SAVED persisted rather than
		        		// EXPANDED.
		        		if (save_after_expanding) {
		        			savePlaylist(expanded_playlist, filename);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlist_id);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.SAVE".equals(action)) {
	        	// Saves whatever currentPlaylist holds, and savePlaylist reports ERROR_SAVING when
	        	// that is null.
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist_to_save = currentPlaylist;
	        	final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
	        	savePlaylist(playlist_to_save, filename);
	        } else if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.CANCEL".equals(action)) {
	        	; // Cancellation is handled in onStartCommand.
	        }
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while a long load
	 * or expansion is still running on the worker. The super call then queues every intent, CANCEL
	 * included.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (fileStore != null) {
	        		fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// After stopSelf, onDestroy repeats the cancellation for any store or expander
	        	// still pending or running.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
