/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action and reporting each outcome with a broadcast that
 * carries a filename, playlist id or status name. Progress goes through setStatus, which keeps the
 * status both in a field and in private shared preferences, so the static status helpers can read
 * it from other components. A loaded or expanded playlist is stored in the static currentPlaylist,
 * which the expand and save actions read, so they need an earlier load or setCurrentPlaylist. A
 * cancel request is caught in onStartCommand before it is queued, sets a flag and cancels any
 * running store or expander.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audio272208_PlaylistManager extends IntentService {

	/**
	 * The preferences file name is also the prefix of every action and broadcast string below.
	 */
	private static final String APP_PREFS = "com.sytabex.musikpopsunda.Audio272208.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String
	 ACTION_LOAD_PLAYLIST = APP_PREFS + ".action.LOAD",
	 ACTION_EXPAND_PLAYLIST = APP_PREFS + ".action.EXPAND",
	 ACTION_SAVE_PLAYLIST = APP_PREFS + ".action.SAVE",
	 ACTION_CANCEL_PLAYLIST_TASK = APP_PREFS + ".action.CANCEL",
	 BROADCAST_PLAYLIST_LOADED = APP_PREFS + ".broadcast.PLAYLIST_LOADED",
	 BROADCAST_PLAYLIST_NOT_LOADED = APP_PREFS + ".broadcast.PLAYLIST_NOT_LOADED",
	 BROADCAST_PLAYLIST_EXPANDED = APP_PREFS + ".broadcast.PLAYLIST_EXPANDED",
	 BROADCAST_PLAYLIST_SAVED = APP_PREFS + ".broadcast.PLAYLIST_SAVED",
	 BROADCAST_ERROR = APP_PREFS + ".broadcast.ERROR";
	
	public static final String
	 EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
	 EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	 EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
	 EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
	 EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
     EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
     EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	 EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
	 EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";

	/**
	 * Static so that it outlives the service instance, which the system destroys once its queue is
	 * empty. The worker thread writes it, and any caller of getCurrentPlaylist or
	 * setCurrentPlaylist can read or replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so it also cancels every later
	 * load or expand handled by the same instance.
	 */
	private volatile boolean cancelled = false;

    public Audio272208_PlaylistManager() {
        super("Audio272208_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the store loads without being cancelled or failing and the file
     * is fresh enough. Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled or failed load
     * that throws nothing leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist pl = null;
    	
    	this.store = new Playlist.PlaylistStore();
    	if (this.store == null) {
    		return pl;
    	}
    	try {
    		// The time is taken before loading, so the time spent reading the file does not count
    		// toward the playlist's age.
    		long nowMillis = System.currentTimeMillis();

    		this.store.load(this, filename);
    		if (!this.store.isCancelled() && !this.store.isFailed()) {
        		long playlistAgeMillis = nowMillis - this.store.timestamp;
        		// A maxAgeMillis of zero or less turns the check off. A timestamp in the future
        		// gives a negative age and counts as stale. Example: with the default 86400000 ms
        		// and a file 90000000 ms old, the status becomes STALE and null is returned.
        		if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			pl = this.store.toPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		}
    		}
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}

    	return pl;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. The stored string is written only by setStatus
     * using name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
    }

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the status is set to SAVING, the playlist is wrapped in a new store and
     * written out, and BROADCAST_PLAYLIST_SAVED is sent with the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	if (pl == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	this.store = new Playlist.PlaylistStore(pl);
    	if (this.store == null) {
    		return;
    	}
    	try {
    		this.store.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent broadcast = new Intent();
    		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		sendBroadcast(broadcast);
    	} catch (IOException e) {
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
	
	/**
	 * commit() writes synchronously on the calling thread, so the new status is stored before the
	 * next step or broadcast runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the failure status first, as
	 * every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These static checks read the persisted status rather than the field, so they work from any
	 * Context without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. A pending or running load store is marked
		// cancelled directly through its state.
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (this.store.isPending() || this.store.isRunning()) {
				this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// Any pending or running expander is cancelled, whatever the status.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	    	return;
	    }

		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra present, the maximum age defaults to 86400000 ms, which is 24 hours.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	    	Playlist pl = loadPlaylist(filename, maxAgeMillis);
	    	// Any cancellation overrides a successful load. This includes the flag, this store,
	    	// and an expander left over from an earlier expand on this instance.
	    	if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	if (pl != null) {
	       		if (pl != null) {
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The playlist is published before the broadcast, so receivers can fetch it
		    		// with getCurrentPlaylist.
		    		currentPlaylist = pl;
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		sendBroadcast(broadcast);
	    		}
	    	} else {
	    		// The receiver gets the status left by loadPlaylist: STALE, NOT_FOUND,
	    		// ERROR_LOADING, or still LOADING if the store failed without throwing.
	    		Intent broadcast = new Intent();
	    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(broadcast);
	    	}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			// A local copy is taken so that a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through expansion.
			Playlist currentPl = currentPlaylist;
			if (currentPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String plId = currentPl.id;
			// Each resource id defaults to 0, which names no resource, so getStringArray below
			// needs all four ids to be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String lastPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is skipped only for an empty string. A missing filename (null) still passes
			// this test and later fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(lastPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// a cancelled task returns here without reaching the result checks below
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPl.id);
				return;
			} else if (currentPl != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title, and the
					// remaining metadata is copied onto it before expanding.
					this.expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.description = currentPl.description;
						this.expander.category = currentPl.category;
						this.expander.author = currentPl.author;
						this.expander.image = currentPl.image;
						// The four string arrays are passed side by side, and build() produces the
						// new playlist.
						pl = this.expander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}
	    	// An expander cancelled from the main thread during expand is reported as
	    	// CANCELLED_EXPANDING, even if a playlist was built.
	    	if ((this.expander != null && this.expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, plId);
	    		return;
	    	}
	    	if (pl != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	       		if (pl != null) {
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The expanded playlist replaces the current one before the broadcast and
		    		// before the optional save.
		    		currentPlaylist = pl;
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		    		sendBroadcast(broadcast);
	       		}

	       		// The save runs on this same thread after the expanded broadcast, so the status
	       		// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	       		if (saveAfterExpanding) {
	       			savePlaylist(pl, lastPlaylistFilename);
	       		}
	    	} else {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, plId);
	    	}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist pl = currentPlaylist;
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
		}
	}
	
	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches the running
	 * work at once instead of waiting in the queue behind it. The cancel intent is still passed to
	 * super and later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_PLAYLIST_TASK.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.store != null) {
				this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf() without a start id asks for the service to stop even if intents are still
			// queued. onDestroy then cancels any store or expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
