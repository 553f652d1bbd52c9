/*
 * Runs as a background intent service that handles load, expand and save requests one at a time on
 * its worker thread, while a cancel request is acted on earlier, in onStartCommand on the main
 * thread. Each step records its progress as a PlaylistStatus, kept both in a field and in shared
 * preferences, so other components can query it through the static status helpers. A loaded or
 * expanded playlist is held in a static field shared across the process. The expand and save
 * actions read that field, so a load or setCurrentPlaylist call has to come first. Results go out
 * as default-category broadcasts carrying the filename, playlist id or status name.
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
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio272124_PlaylistManager extends IntentService {

	/**
	 * The action strings select the branch taken in onHandleIntent; cancel is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_CANCEL =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.SAVE";
	
	/**
	 * The error broadcast carries the status name, so receivers can tell which step failed and
	 * why.
	 */
	private static final String BROADCAST_ERROR =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Keys for intent extras, read by onHandleIntent and written into the result broadcasts.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status name is stored under this file and key so it outlives each service instance and
	 * can be read from any component through getStatus.
	 */
	private	static final String PREFS_NAME =
			"com.sytabex.musikpopsunda.Audio272124.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * Default maximum playlist age: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, which is one day.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static so the playlist outlives each short-lived service instance; load and expand replace
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander builder = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio272124_PlaylistManager() {
		super("Audio272124_PlaylistManager");
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any component holding a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		// Expanding also counts as loading, since the expand step replaces the current playlist.
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		// Expanding also counts as saving, because an expansion can be followed by a save when
		// requested.
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}
	
    /** 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Stop a running loader unless the playlist is being saved, and stop a running expander.
    	if(status != PlaylistStatus.SAVING
    			&& loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    	}
    	if(builder != null && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent.
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(Audio272124_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio272124_PlaylistManager.EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(Audio272124_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
					, Audio272124_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);
			// A missing or empty filename ends with ERROR_LOADING and an error broadcast, without
			// any attempt to load.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The playlist is published only if neither the cancel flag nor the store or
				// expander reports cancellation. Otherwise the result is dropped with
				// CANCELLED_LOADING.
				if(!cancelled && (loader == null || !loader.isCancelled())
						&& (builder == null || !builder.isCancelled())) {
					if(playlist != null) {
						if(playlist != null) {
							Intent bc = new Intent();
							bc.setAction(Audio272124_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							Audio272124_PlaylistManager.currentPlaylist = playlist;
							bc.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bc);
						}
					}
					else {
						// The status name tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the store reported a
						// failure.
						Intent bc = new Intent();
						bc.setAction(Audio272124_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						bc.putExtra(EXTRA_STATUS, status.name());
						bc.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bc);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if(Audio272124_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist p = Audio272124_PlaylistManager.currentPlaylist;
			if(p != null) {
				final String unexpandedId = p.id;
				// Each id falls back to 0 when absent, yet all four arrays are looked up
				// unconditionally, so senders must supply every one of them.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check when saving is requested; savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				else if(p != null) {
					Resources r = getResources();
					if(r != null) {
						// The expander starts from the current playlist's id and title, copies its
						// descriptive fields, then expands the four parallel arrays into tracks.
						builder = new Playlist.PlaylistExpander(p.id, p.title);
						if(builder != null) {
				  			String[] files = r.getStringArray(filesResId);
			            	String[] titles = r.getStringArray(titlesResId);
			            	String[] descs = r.getStringArray(descResId);
			            	String[] types = r.getStringArray(typesResId);
				    		builder.description = p.description;
				    		builder.category = p.category;
				    		builder.author = p.author;
				    		builder.image = p.image;
				    		playlist = builder.expand(files, titles, descs, types).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if(builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				}
				else if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					if(playlist != null) {
						Intent bc = new Intent();
						bc.setAction(Audio272124_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist see the expanded version.
						Audio272124_PlaylistManager.currentPlaylist = playlist;
						bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(bc);
					}
					if(save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(Audio272124_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the shared playlist is at this moment; savePlaylist turns a null
			// playlist into ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if(Audio272124_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}
	
	
	/** 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Cancel has to be handled here. onHandleIntent processes queued intents in order, so
			// a queued cancel would only be seen after the current work had finished.
			if(Audio272124_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
		    	if(loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		    	}
		    	if(builder != null) {
		    		builder.cancel();
		    	}
				// Stopping leads to onDestroy, which marks any running store or expander cancelled
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always includes the current status name, plus whichever of filename and playlist id is
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(Audio272124_PlaylistManager.BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			bc.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bc);
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		SharedPreferences settings; 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped
		// back to its enum constant.
		if ((settings = ctx.getSharedPreferences(Audio272124_PlaylistManager.PREFS_NAME, 0))
				!= null && settings.contains(Audio272124_PlaylistManager.PREFKEY_STATUS)) {
			String s = settings.getString(Audio272124_PlaylistManager.PREFKEY_STATUS
					, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					
				}
				else {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
					// maxAge, so the status becomes STALE and no playlist is returned. A negative
					// age, meaning a timestamp in the future, is also treated as stale, and a
					// maxAge of 0 or less turns the check off.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field so onDestroy can see it; the SAVING status set just
			// before keeps onDestroy from cancelling the write.
			loader = new Playlist.PlaylistStore(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bc = new Intent();
					bc.setAction(Audio272124_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bc);
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field feeds this instance's broadcasts and the preference feeds other components; commit
	 * writes synchronously, so the new status is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(Audio272124_PlaylistManager.PREFS_NAME, 0); 
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(Audio272124_PlaylistManager.PREFKEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gives other components access to the shared playlist that the expand and save actions work
	 * on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
