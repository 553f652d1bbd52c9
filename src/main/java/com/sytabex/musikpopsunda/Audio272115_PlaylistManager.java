/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * PlaylistStore and checks its age, EXPAND rebuilds the current playlist from four resource string
 * arrays through a PlaylistExpander, and SAVE writes the current playlist through savePlaylist.
 * The result lives in the static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD
 * or a setCurrentPlaylist call has to come first. Every status change is committed to private
 * shared preferences, so other components can query it through getStatus and the is* helpers.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the running store or
 * expander and stops the service.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save playlists in a background thread.
 */
public class Audio272115_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file in which setStatus keeps the status under STATUS_KEY,
	 * so the status outlives this service instance.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent ignores it.
	 */
	static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast also carries CATEGORY_DEFAULT; the error broadcast always includes the
	 * status name.
	 */
	static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.ERROR";

	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	/**
	 * A max age of 0 or less turns off the age check in loadPlaylist.
	 */
	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	static final long DEFAULT_MAX_LOAD_AGE = 86400000L;

	/**
	 * Static so the playlist survives between requests and service instances; it is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the same
     * store and expander that the worker thread is using.
     */
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by CANCEL; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272115_PlaylistManager() {
        super("Audio272115_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; the stored text comes from
     * setStatus as a PlaylistStatus name, and valueOf throws on any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE);
        if ( preferences != null && preferences.contains(STATUS_KEY) ) {
        	retval = PlaylistStatus.valueOf(
        			preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store is cancelled only while the status is not SAVING, which leaves a running save to
	 * finish its write; an active expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING
				&& playlistFile != null
                && ( playlistFile.isPending() || playlistFile.isRunning() )  ) {
            playlistFile.state = PlaylistStore.StoreState.CANCELLED;
        }

        if ( playlistExpander != null
                && ( playlistExpander.isPending() || playlistExpander.isRunning() )  ) {
            playlistExpander.cancel();
        }
        
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				// LOADING is persisted before the filename check, so a null or empty name goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				long maxLoadAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE);

		    	if ( filename == null || "".equals(filename) ) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
                    // loadPlaylist sets the status itself and returns a playlist only in the FRESH
                    // case.
                    final Playlist playlist = loadPlaylist(filename, maxLoadAge);
					// Cancellation is checked after loading because CANCEL can arrive on the main
					// thread while the load is running.
					if ( cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					}
					else {
						// The loaded broadcast carries only the filename; receivers read the
						// playlist through getCurrentPlaylist, which is set before sending.
						if ( playlist != null ) {
					        if ( playlist != null ) {
					        	final Intent signal = new Intent();
						    	signal.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						    	signal.addCategory(Intent.CATEGORY_DEFAULT);
					        	setCurrentPlaylist(playlist);
						    	signal.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						    	sendBroadcast(signal);
					        }
						} else {
							// The status extra separates STALE, NOT_FOUND and ERROR_LOADING; a
							// store that reports failure without throwing leaves the status at
							// LOADING.
							final Intent signal = new Intent();
					    	signal.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					    	signal.addCategory(Intent.CATEGORY_DEFAULT);
					    	signal.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					    	signal.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					    	sendBroadcast(signal);
						}
					}
		    	}
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
		    	Playlist currentPlaylist = getCurrentPlaylist();
		    	if ( currentPlaylist != null ) {
		    		String basePlaylistId = currentPlaylist.id;
		            // A missing extra gives id 0, which is not a valid resource id, so
		            // getStringArray cannot resolve it.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		            // An empty filename forces no save; a null filename still reads the flag, and
		            // savePlaylist then rejects it with ERROR_SAVING.
		            boolean saveAfterExpanding = "".equals(filename) ? false :
		            	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        Playlist playlist = null;
			        
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
					}
					else if ( currentPlaylist != null ) {
			            Resources resources = getResources();
						if ( resources != null ) {
							// A fresh expander replaces the field so that CANCEL and onDestroy
							// reach this run; the base playlist's metadata is copied onto it.
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if ( playlistExpander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								PlaylistExpander expander = playlistExpander;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

		            // A cancel during expansion wins over a built playlist, and the current
		            // playlist stays unchanged.
		            if ( playlistExpander != null && playlistExpander.isCancelled() ) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylistId);
		            }
		            else if ( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
				        if ( playlist != null ) {
				        	final Intent signal = new Intent();
					    	signal.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
					    	signal.addCategory(Intent.CATEGORY_DEFAULT);
				        	setCurrentPlaylist(playlist);
					    	signal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    	sendBroadcast(signal);
				        }
				        // The save runs after the expanded broadcast, moving the status from
				        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				        if ( saveAfterExpanding ) {
				        	savePlaylist(playlist, filename);
				        }
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, basePlaylistId);
		            }
		    	}
		    	else {
		    		// With no current playlist the error broadcast has neither a filename nor an
		    		// id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
		    	}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = getCurrentPlaylist();
		    	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// handled by onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * request is still inside onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
	
	        if ( playlistFile != null ) {
	            playlistFile.state = PlaylistStore.StoreState.CANCELLED;
	        }

	        if ( playlistExpander != null ) {
	            playlistExpander.cancel();
	        }
	        
	        stopSelf();
		}

        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename, and any IOException from the save, all fall
	 * through to ERROR_SAVING with an error broadcast; only a success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
	    	// Kept in the field so CANCEL can reach it; onDestroy leaves it alone while the status
	    	// is SAVING.
	    	playlistFile = new PlaylistStore(playlist);
	    	if ( playlistFile == null ) {
	    		return;
	    	}
	    	try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		    	final Intent signal = new Intent();
		    	signal.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		    	signal.addCategory(Intent.CATEGORY_DEFAULT);
		    	signal.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		    	sendBroadcast(signal);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * The time is read before the load so that load time doesn't count toward age. With a max of
     * 86400000 and a file stamped 25 hours earlier, the age is 90000000, which is over the max, so
     * the status is STALE and null is returned. A timestamp in the future gives a negative age,
     * which is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        Playlist retval = null;

        playlistFile = new PlaylistStore();
        if ( playlistFile != null ) {
            try {
            	long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
                    long fileAge = currentTime - playlistFile.timestamp;
                    if ( maxLoadAge > 0L && (fileAge < 0L || fileAge > maxLoadAge) ) {
						setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return retval;
    }
    
    /**
     * commit writes synchronously, so getStatus on another thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE);
        if ( preferences != null ) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if ( editor != null ) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
	        }
        }
    }
    
    /**
     * Reads the status field, so callers set the status before calling; the filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent signal = new Intent();
    	signal.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
    	signal.addCategory(Intent.CATEGORY_DEFAULT);
    	signal.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
    	if ( filename != null ) {
    		signal.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    	}
    	if ( playlistId != null ) {
    		signal.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(signal);
    }
}
