/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action and reporting each outcome as a broadcast. The resulting
 * playlist lives in the static currentPlaylist, which other components read or replace through the
 * static accessors. EXPAND and SAVE take that playlist as their input, so a LOAD or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus both in the status field
 * and in private shared preferences, so the static getStatus and isX checks work without a service
 * instance. A CANCEL intent is handled early in onStartCommand on the main thread, which flags and
 * cancels the worker's job through volatile fields.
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

public class Audio272177_PlaylistManager extends IntentService {
	/**
	 * Static so the result outlives this service instance; it is replaced only after a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Set by each load and save on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance ends as cancelled; a new instance starts with false.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status, used for broadcast extras; setStatus keeps it equal to
     * the value saved in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio272177_PlaylistManager() {
		super("Audio272177_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus, so it reflects the last step of whichever instance
	 * ran last, and returns UNKNOWN when nothing has been stored yet. The preference file name
	 * must match the one in setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272177.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf needs the exact constant name, which setStatus writes with name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static boolean isLoading(ContextWrapper context) {
		boolean ret = false;

		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		if ((status != null) && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)))  { ret = true; }

		return ret;
	}

    static boolean isSaving(ContextWrapper context) {
		boolean ret = false;

		PlaylistStatus status = getStatus(context);
		if ((status != null) && ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))) { ret = true; }

		return ret;
	}

    static boolean isExpanding(ContextWrapper context) {
		boolean ret = false;

		PlaylistStatus status = getStatus(context);
		if ((status != null) && (status == PlaylistStatus.EXPANDING)) { ret = true; }

		return ret;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that a later EXPAND or SAVE works on, without touching the stored
	 * status.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, so the branches below never overlap;
		// CANCEL is acted on earlier, in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// The default max age is 86,400,000 ms, which is 24 hours; loadPlaylist treats
				// zero or a negative value as no age limit.
				final long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                	playlist = loadPlaylist(filename, maxAge);

                	// Cancellation is checked after the load returns, through the flag or either
                	// worker's own state, so a load cancelled after it finished is still reported
                	// as CANCELLED_LOADING.
                	if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                		if (playlist != null) {
                			if (playlist != null) {
                    			Intent localIntent = new Intent();
                    			localIntent.setAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			// The shared playlist is replaced before the broadcast goes out,
                    			// so a receiver calling getCurrentPlaylist sees the new one;
                    			// status stays FRESH as set by loadPlaylist.
                    			currentPlaylist = playlist;
                    			localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    			sendBroadcast(localIntent);
                    		}
                		}
                		else {
                			Intent localIntent = new Intent();
                			localIntent.setAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                			// ERROR_LOADING, or still LOADING when the store failed without
                			// throwing.
                			localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                			localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                			sendBroadcast(localIntent);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
			}
			else if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the shared playlist; its id is kept in expandedId so
				// error broadcasts can name it.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				if (playlistToExpand != null) {
					String expandedId = playlistToExpand.id;
					int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	                // A CANCEL that arrived before this point stops the job before any resources
	                // are read.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError((String)null, playlistToExpand.id);
	                	return;
	                }
	                else if (playlistToExpand != null) {
	                	Resources resources = getResources();

	        			if (resources != null) {
	        				// Kept in the field rather than a local so onStartCommand and
	        				// onDestroy can cancel it during expansion.
	        				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

	        				if (expander != null) {
	        					String[] files = resources.getStringArray(filesResId);
	        					String[] titles = resources.getStringArray(titlesResId);
	        					String[] descriptions = resources.getStringArray(descriptionsResId);
	        					String[] trackTypes = resources.getStringArray(typesResId);

	        					// carry the source playlist's properties over to the expanded one
	        					Playlist.PlaylistExpander activeExpander = expander;
	        					activeExpander.description = playlistToExpand.description;
	        					activeExpander.category = playlistToExpand.category;
	        					activeExpander.author = playlistToExpand.author;
	        					activeExpander.image = playlistToExpand.image;
	        					playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
	                }

	                // A cancellation seen here wins over a returned playlist, so a cancelled
	                // expansion never replaces currentPlaylist.
	                if ((expander != null) && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError((String)null, expandedId);
	                }
	                else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
	                		Intent localIntent = new Intent();
	                		localIntent.setAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = playlist;
	                		localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                		sendBroadcast(localIntent);
	                	}
	                	// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
	                	// then SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
	                }
	                else {
	                	// Reached when resources were unavailable or expansion produced no
	                	// playlist.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError((String)null, expandedId);
	                }
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; a null playlist or a missing filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand already set the flag, cancelled the workers and stopped the
				// service before handing this intent on to the queue.
				;
			}
		}
	}

    /**
     * Returns a playlist only when the store neither failed nor was cancelled and the file is
     * fresh enough, otherwise null with the reason left in status. A failed or cancelled load sets
     * no status here, leaving LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistStore();

        if (loader != null) {
	    	try {
	    		// Time is taken before load, so the age is measured from when loading began.
	    		long now = System.currentTimeMillis();
				loader.load(this, filename);

		    	if (!loader.isCancelled() && !loader.isFailed()) {
	        		// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
	        		// age exceeds the limit and the result is STALE; a timestamp 1,000 ms in the
	        		// future gives age -1,000, also STALE.
	        		long age = now - loader.timestamp;

	        		// a positive max age rejects playlists that are too old or dated in the future
	        		if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
	        			setStatus(PlaylistStatus.STALE);
	        		}
	        		else {
		    			playlist = loader.toPlaylist(this);

		    			setStatus(PlaylistStatus.FRESH);
	        		}
		    	}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

    	return playlist;
    }

    /**
     * Reports success with PLAYLIST_SAVED, and any failure, including null input or an
     * IOException, with ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;

    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);

    		// Replaces the loader field, so a CANCEL during saving marks this store cancelled,
    		// while onDestroy leaves it alone as long as status is SAVING.
    		loader = new Playlist.PlaylistStore(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    	if (saved) {
    		Intent localIntent = new Intent();
    		localIntent.setAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
    	    sendBroadcast(localIntent);
    	}
    	else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }

	/**
	 * Updates the field and the stored copy together; commit writes synchronously, so the new
	 * value is stored before any broadcast that follows and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus statusYes) {
		status = statusYes;

		Context context = this;
		if (context != null) {
			SharedPreferences prefs = null;
			prefs = context.getSharedPreferences(
					"com.sytabex.musikpopsunda.Audio272177.PlaylistManager",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor seditor = prefs.edit();
				if (seditor != null) {
					seditor.putString("STATUS", statusYes.name());
					seditor.commit();
				}
			}
		}
	}

	/**
	 * All failures share one ERROR action, and receivers tell them apart by the STATUS extra,
	 * which holds the status set just before this call. Filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.ERROR");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) { localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename); }
	    if (playlistId != null) { localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
	    sendBroadcast(localIntent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Cancels work still pending or running when the service stops, except a store used while
    	// saving.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier job.
        if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    	        if (loader != null) { loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; }
    	        if (expander != null) { expander.cancel(); }
    			stopSelf();
    		}
    	}

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
