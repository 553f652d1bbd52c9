/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. A load reads a stored playlist
 * through Playlist.PlaylistStore and, if it is young enough, places it in the static
 * cachedPlaylist. An expand builds a new playlist from that cached one plus four string-array
 * resources via Playlist.PlaylistExpander, replaces the cache with it, and may then save it; a
 * save writes cachedPlaylist to a named file. Each step is mirrored into a private
 * SharedPreferences entry, so the static status queries work from any context without a service
 * instance. A CANCEL intent is acted on in onStartCommand, which flags the service and cancels the
 * current store or expander before the queued work checks for it.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio272118_PlaylistManager extends IntentService {

	private static final String BROADCAST_ACTION_BASE = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	/**
	 * Sent for failed, empty-filename and cancelled requests; its extras carry the status name
	 * and, where known, the filename or playlist id.
	 */
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
	
	/**
	 * The status is persisted under this key in a private preferences file, so it outlives the
	 * service instance and is what getStatus reads.
	 */
	private static final String PREFS_FILE_NAME = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// The current playlist in memory, shared through the static accessors below.
	private static Playlist cachedPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that an EXPAND request starts from without running a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; the stored string goes through
	 * PlaylistStatus.valueOf, so it must be an enum name, as setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy both here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * CANCEL is acted on in onStartCommand; the other three are dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.CANCEL";

    /**
     * The resource-id extras name string-array resources and read as 0 when absent.
     */
    private static final String EXTRA_PARAM_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Volatile so writes from the worker thread are seen on the main thread, where onStartCommand
     * and onDestroy run; it also supplies the EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request; nothing here resets it, so later LOAD and EXPAND requests handled
     * by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio272118_PlaylistManager() {
        super("Audio272118_PlaylistManager");
    }
    
    /**
     * Updates the field and the preferences entry; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    	if(preferences != null) {
	    	Editor ed = preferences.edit();
	    	if(ed != null) {
	           	ed.putString(PREFS_KEY_STATUS, newStatus.name());
	        	ed.commit();
	    	}
    	}
    }
    
    /**
     * Carries whatever status is current, so callers set the failure status first; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String errorFilename, String playlistId) {
		Intent captIntent = new Intent();
		captIntent.setAction(BROADCAST_ACTION_ERROR);
		captIntent.addCategory(Intent.CATEGORY_DEFAULT);
		captIntent.putExtra(EXTRA_STATUS, status.name());
		if(errorFilename != null) {
			captIntent.putExtra(EXTRA_PARAM_FILENAME, errorFilename);
		}
		if(playlistId != null) {
			captIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(captIntent);
    }
    
    /**
     * Returns the playlist only when the store finished without cancellation or failure and the
     * data is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the store was cancelled or failed.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
    	// Kept in the field so onStartCommand can cancel this load while it runs.
    	playlistStore = new Playlist.PlaylistStore();
    	if(playlistStore != null) {
    		try {
    			// Taken before load, so the age is measured from when the request started.
    			long currentTime = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
    				long playlistLastModifiedTime = playlistStore.timestamp; 
    				// Example: with the default one-day maximum of 86,400,000 ms, data stamped
    				// 90,000,000 ms ago is STALE, and data stamped in the future gives a negative
    				// difference and is STALE too unless the maximum is 0 or less.
    				long difference = currentTime - playlistLastModifiedTime;
    				// A non-positive maximum age accepts a playlist of any age.
    				if(maxAgeInMilliseconds <= 0 ||
    						(difference >= 0 && difference <= maxAgeInMilliseconds)) {
    					playlist = playlistStore.toPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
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
     * Saves only when the playlist is non-null and the filename non-null and non-empty; any other
     * path, including an IOException, falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistStore = new Playlist.PlaylistStore(playlist);
	    	if (playlistStore != null) {
	    		try {
	    			playlistStore.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			Intent captIntent = new Intent();
    				captIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    				captIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				captIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    				sendBroadcast(captIntent);
	    			// Returning here skips the error reporting below.
	    			return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    @Override public void onCreate() {
	    super.onCreate();
    }
    
    /**
     * A store is left running while the status is SAVING, so an in-progress save is not marked
     * cancelled; any pending or running expander is always cancelled.
     */
    @Override public void onDestroy() {
    	if(status != PlaylistStatus.SAVING) {
    		if(playlistStore != null) {
    			if(playlistStore.isPending() || playlistStore.isRunning()) {
    				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    			}
    		}
    	}
    	if(playlistExpander != null) {
    		if(playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A missing max-age extra defaults to one day.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylistFile(filename, maxAgeInMilliseconds);
            		// Checked after the load returns, so a CANCEL that arrived before or during
            		// the load turns the result into CANCELLED_LOADING.
            		if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
	                	if(playlist != null) {
	                		if(playlist != null) {
	                    		Intent captIntent = new Intent();
	                			captIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                			captIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// The playlist is cached before the broadcast goes out, so
	                			// receivers can read it through getCurrentPlaylist.
	                			cachedPlaylist = playlist;
	                			captIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
	                			sendBroadcast(captIntent);
	                    	}
	                	} else {
	                		// No playlist without cancellation: the status extra tells receivers
	                		// whether it was NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
	                		// when the store reported failure.
	                		Intent captIntent = new Intent();
	            			captIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	            			captIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			captIntent.putExtra(EXTRA_STATUS, status.name());
	            			captIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
	            			sendBroadcast(captIntent);
	    	            }
                	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Expansion starts from the cached playlist, so a LOAD or setCurrentPlaylist must
        		// come first; with none, the outer else reports ERROR_EXPANDING with no id.
        		final Playlist rootPlaylist = cachedPlaylist;
        		boolean canExpand = rootPlaylist != null;
        		if(canExpand) {
	        		String expandedPlaylistId = rootPlaylist.id;
	            	Playlist expandedPlaylist = null;
	                int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
	                String expandedFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	                // Needs the SAVE_AFTER flag and a filename other than the empty string; a
	                // missing (null) filename passes this test and then ends in savePlaylist as
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER, false);
	        		if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, expandedPlaylistId);
	            		return;
	            	} else if(rootPlaylist != null) {
	            		Resources rootResources = getResources();
	            		if (rootResources != null) {
	            			// Kept in the field so onStartCommand or onDestroy can cancel it
	            			// during expand.
	            			playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
	            			if(playlistExpander != null) {
			            		// Each id must name a string array; getStringArray throws
			            		// Resources.NotFoundException for one that does not, including the
			            		// default 0.
			            		String[] files = rootResources.getStringArray(filesResId);
			        			String[] titles = rootResources.getStringArray(titlesResId);
			        			String[] descriptions = rootResources.getStringArray(descriptionsResId);
			        			String[] trackTypes = rootResources.getStringArray(trackTypesResId);
			            		playlistExpander.description = rootPlaylist.description;
			            		playlistExpander.category = rootPlaylist.category;
			            		playlistExpander.shuffleMode = rootPlaylist.shuffleMode;
			            		playlistExpander.image = rootPlaylist.image;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	        			}
	            	}
	            	// Checked after expand returns, so a CANCEL received during expansion
	            	// overrides any built result.
	            	if(playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, expandedPlaylistId);
	            	} else {
		            	if(expandedPlaylist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		if(expandedPlaylist != null) {
			            		Intent captIntent = new Intent();
			        			captIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			        			captIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The expanded playlist replaces the cached root, so a later
			        			// EXPAND starts from it and a SAVE writes it.
			        			cachedPlaylist = expandedPlaylist;
			        			captIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        			sendBroadcast(captIntent);
			            	}
		        			// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
		        			// SAVED or ERROR.
		        			if(saveAfterExpanding) {
		        				savePlaylist(expandedPlaylist, expandedFilename);
		        			}
		            	} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, expandedPlaylistId);
		        		}
	            	}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// savePlaylist sets SAVING again and turns a null cached playlist or null or empty
        		// filename into ERROR_SAVING.
        		savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL can stop a request that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		String action;
		if(intent != null) {
			action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
            	if(playlistStore != null) {
          			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            	}
            	if(playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// onDestroy then repeats the cancellation for any work still pending or running.
            	stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
