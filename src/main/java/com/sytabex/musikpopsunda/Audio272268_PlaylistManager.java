/*
 * Runs as an IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves it, handling one queued request at a time on the worker
 * thread. Each request moves a status value that is kept in a field and also written to private
 * SharedPreferences, so other components can poll it through readStatus and its static helpers.
 * Results go out as broadcasts carrying the file name, status or playlist id. The working playlist
 * is a static field shared with callers. CANCEL is caught in onStartCommand on the main thread so
 * it can interrupt a request that is already running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272268_PlaylistManager extends IntentService {
	private static Playlist currentPlaylist; // Working playlist, loaded from a file or expanded
	/**
	 * Holds the last value passed to setStatus, which broadcastError reads, so every caller sets
	 * the status before broadcasting. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private        volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and the expander are used on the worker thread, and the main thread reaches them
	 * in onStartCommand and onDestroy to cancel them.
	 */
	private        volatile Playlist.PlaylistStore fileStore;
	private        volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request in onStartCommand, and checked by LOAD and EXPAND handling on
	 * the worker thread.
	 */
	private        volatile boolean cancelled;

	
	/**
	 * Because the field is static, the playlist outlives any one service instance, and other code
	 * in the package can read it without an instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	public Audio272268_PlaylistManager() {
		super("Audio272268_PlaylistManager");
	}

	
    /**
     * Returns the stored playlist only when it is fresh enough. Otherwise it returns null, with
     * the status telling why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed store
     * leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist pl = null;
    	
    	fileStore = new Playlist.PlaylistStore();
    	if (fileStore == null)
    		return pl;
    	
        try {
        	// The time is taken before loading, so the age is measured from the start of the load,
        	// not from when reading finishes.
        	long now = System.currentTimeMillis();
        	
    		fileStore.load(this, filename);
    		if (fileStore.isCancelled() || fileStore.isFailed())
                return pl;
    		
			long loadAge = now - fileStore.timestamp;
			// A maxAge of zero or less turns the check off, and a negative age (a timestamp ahead
			// of the clock) counts as stale. With the default limit of 86400000 ms, a file stamped
			// 2 hours ago gives a loadAge of 7200000 and is FRESH. One stamped 25 hours ago gives
			// 90000000 and is STALE.
			if (maxAge <= 0 || loadAge >= 0 && loadAge <= maxAge) {
				pl = fileStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
    }
	
	
    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name. A
     * null playlist, a null or empty name, or an I/O error sets ERROR_SAVING and sends an error
     * broadcast instead.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	if (pl == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
        setStatus(PlaylistStatus.SAVING);

    	fileStore = new Playlist.PlaylistStore(pl);
    	if (fileStore == null)
    		return;
    	
        try {
			fileStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",	filename);
    		sendBroadcast(broadcastIntent);			
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
	
	
	/**
	 * Writes the status to the field and to private preferences using commit, which writes
	 * synchronously, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272268.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    	        ed.putString("STATUS", status.name());
    	        ed.commit();
    		}
        }
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must run first. The file name
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",	filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		sendBroadcast(broadcastIntent);
	}

	
	/**
	 * Reads the status from preferences rather than from a service instance, so it works whether
	 * or not the service is running. With nothing stored, it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.sytabex.musikpopsunda.Audio272268.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
	}
	

	// Static status helpers
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	// Functions for manually controlling service

	
	static void setCurrentPlaylist(Playlist pl) {
		// Lets callers install a playlist for a later EXPAND or SAVE request, both of which read
		// this field.
		currentPlaylist = pl;
	}

	
	// Service management callbacks
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
    public void onDestroy() {
		// Release resources

		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			// Stop an unfinished load
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
				fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		// Unlike the store, the expander is cancelled even while the status is SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	
    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * LOAD, EXPAND and SAVE do the work here, while CANCEL has already acted by the time it
     * arrives.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null)
        	return;
        
        final String action = intent.getAction();
        if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
        	// A missing extra means a one-day limit, and a value of zero or less turns off the age
        	// check in loadPlaylist.
        	long loadMaxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day
        	
        	if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
        	}
        	else {
	            Playlist pl = loadPlaylist(filename, loadMaxAge);
	            
	            // Cancellation is checked before the result, so a load cut short by CANCEL reports
	            // CANCELLED_LOADING even though loadPlaylist returned null. Otherwise a null
	            // playlist becomes PLAYLIST_NOT_LOADED, carrying the status that loadPlaylist
	            // left, such as STALE or NOT_FOUND.
	            if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            }
	            else if (pl != null) {
                	Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Only a successful load replaces the shared playlist.
            		currentPlaylist = pl;
                	broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",	filename);
            		sendBroadcast(broadcastIntent);
	            }
	            else {
	            	Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
	            	broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
	        		sendBroadcast(broadcastIntent);
	            }
        	}
        }
        else if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist pl = currentPlaylist;
        	String playlistId = null; // for handling cancellation and errors
        	if (pl != null) {
        		// The id is taken before pl is replaced by the expansion result, so error
        		// broadcasts after a failed expansion still name the original playlist.
        		playlistId = pl.id;
	        	int filesResourceId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResourceId =  intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResourceId =  intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int typesResourceId =  intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
        		// An empty name turns saving off here. A null name with the flag set still reaches
        		// savePlaylist, which then reports ERROR_SAVING.
        		boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, pl.id);
	            	pl = null;
	            	return;
	            }
                else if (pl != null) {
                	Playlist expandedPl = null;
                	Resources resources = getResources();
                	if (resources != null) {
    	            	// The expander receives only the id and title, so the other fields are
    	            	// copied from the current playlist below before expand runs.
    	            	expander = new Playlist.PlaylistExpander(pl.id, pl.title);
            			if (expander != null) {
            				String[] files = resources.getStringArray(filesResourceId);
            				String[] titles = resources.getStringArray(titlesResourceId);
            				String[] descriptions = resources.getStringArray(descriptionsResourceId);
            				String[] types = resources.getStringArray(typesResourceId);
            				// copy relevant values from currentPlaylist
            				expander.description = pl.description;
            				expander.image = pl.image;
            				expander.category = pl.category;
            				expander.author = pl.author;
	                    	// The four arrays come from the resource ids in the intent. The
	                    	// playlist built from them replaces pl, which stays null if
	                    	// getResources returned null.
	                    	expandedPl = expander.expand(files, titles, descriptions, types).build();
            			}
                	}
                	pl = expandedPl;
                }

                // Cancellation wins over a result, so a cancelled expansion never replaces the
                // shared playlist or triggers a save.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                }
                else if (pl != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	if (pl != null) {
	                	Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = pl;
	            		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	            		sendBroadcast(broadcastIntent);
                	}

                	// Saving follows the EXPANDED broadcast on the same worker thread, so the
                	// status then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                	if (saveAfterExpand)
                		savePlaylist(pl, filename);

                }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	        }
        	else { // no playlist to expand
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
        	}
        }
        else if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.CANCEL".equals(action)) {
        	// handled by onStartCommand()
        }
    }


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
	 * already running on the worker thread instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;

	        	// stop loads and expands in progress
	        	if (fileStore != null)
	        		fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();

	        	// Stopping leads to onDestroy, which runs the cancel checks on the store and
	        	// expander again.
	        	stopSelf();
	        }
        }
        
		// The superclass still queues the CANCEL intent, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
