/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in CATEGORY_DEFAULT. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so either of those needs a prior
 * LOAD or setCurrentPlaylist. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving queries work
 * from any context. A CANCEL intent acts on the main thread in onStartCommand, flagging the
 * service and cancelling the live store and expander, and onDestroy cancels unfinished work too.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/* An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio272139_PlaylistManager extends IntentService 
{

	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.EXPAND";
	/**
	 * Protected, unlike the other actions; it is acted on in onStartCommand, before the intent is
	 * queued.
	 */
	protected static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.CANCEL";

	// Intent "extra" parameters.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	
	// Broadcast actions.
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Preferences.
	private static final String PREFS_FILENAME = "com.sytabex.musikpopsunda.Audio272139.PlaylistManager";
	/**
	 * Key under which the status is kept as its enum name, read back with PlaylistStatus.valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store and expander of the request in progress, kept so a cancel or onDestroy can reach
	 * them; each request replaces them and they are never reset to null.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the rest of the
	 * package through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audio272139_PlaylistManager() 
	{
		super("Audio272139_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/* Sets the current playlist instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the store loads without being cancelled or failing and the copy
	 * is fresh; otherwise it returns null with the status telling why, except that a cancelled or
	 * failed store leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		this.store = new Playlist.PlaylistStore();
		
		if (this.store != null)
		{
			try {
				// Taken before the load so the time spent reading is not counted into the age.
				long now = System.currentTimeMillis();
				
				this.store.load(this, filename);

				if (!this.store.isCancelled() && !this.store.isFailed())
				{
					// Example: with maxAge 1000 and a stored timestamp 5000 below now, age is
					// 5000, above 1000, so the status becomes STALE and null is returned; a maxAge
					// of 0 or less turns the check off.
					long age = now - this.store.timestamp;	
					
					// The stored copy is stale when it is older than maxAge or dated in the future.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}									
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * These queries read the persisted status, not the field, so they work without a service
	 * instance; EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status.equals(PlaylistStatus.LOADING) || 
				status.equals(PlaylistStatus.EXPANDING)); 
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status.equals(PlaylistStatus.SAVING) || 
				status.equals(PlaylistStatus.EXPANDING)); 
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, 0);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
    		String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		// With no stored key the result is UNKNOWN; a stored name that is not a PlaylistStatus
    		// constant makes valueOf throw IllegalArgumentException.
    		status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String destFilename) 
	{
		if (playlist != null && destFilename != null && !"".equals(destFilename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);
			
			if (this.store != null)
			{
				try {
					this.store.save(this, destFilename);
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio272139_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_FILENAME, destFilename);
					this.sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(destFilename, null);
	}

	private void setStatus(PlaylistStatus status) 
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast read
		// this.status.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is readable through getStatus
				// before any broadcast that follows.
				editor.commit();
			}
		}		
	}

	/**
	 * Every error broadcast carries the status name; the filename and playlist id extras are added
	 * only when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio272139_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// Runs on the main thread, so a cancel takes effect while an earlier request is still
		// working on the worker thread; the intent is still passed to super and queued afterwards.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
						
				this.stopSelf();
			}
		}
		
        return super.onStartCommand(intent, flags, startId);
    }


	@Override
    public void onDestroy() 
    {
		// A store that is saving is left to finish; otherwise a pending or running store is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.store != null
					&& (this.store.isPending() || this.store.isRunning()))
			{
				this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if (this.expander != null 
				&& (this.expander.isPending() || this.expander.isRunning()))
		{	
			this.expander.cancel();
		}
    	
    	super.onDestroy();
    }

    
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Called on the worker thread for each queued intent in turn.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio272139_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(Audio272139_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					
					// A cancel may arrive during the load, so the flag and both helpers are
					// checked before any result is reported.
					if (!this.cancelled 
							&& (this.store == null || !this.store.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio272139_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;						
								broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist gives PLAYLIST_NOT_LOADED with the status explaining
							// why, such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio272139_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);								
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) 
				{
					// Kept because playlist is reassigned to the expanded result, so error
					// broadcasts report the id the request started from.
					String oldPlaylistId = playlist.id;
					// Each id is passed straight to getStringArray, so each must name a
					// string-array resource.
					int filesResId = intent.getIntExtra(Audio272139_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio272139_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio272139_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio272139_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio272139_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) 
							&& intent.getBooleanExtra(Audio272139_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					Resources resources = null;
			
					// A cancel flagged before this point ends the request here without building an
					// expander.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null
							&& (resources = this.getResources()) != null) 
					{
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
			
							this.expander.description = playlist.description;
							this.expander.category = playlist.category;
							this.expander.author = playlist.author;
							this.expander.image = playlist.image;
							
							// The four arrays are given to the expander together and build returns
							// a new Playlist, which replaces the local reference.
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// Expander cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();					
							broadcastIntent.setAction(Audio272139_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;						
							broadcastIntent.putExtra(Audio272139_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.sendBroadcast(broadcastIntent);
						}
						
						// The save runs within this same request, moving the status from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					}							
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles
				// a null playlist or filename.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(Audio272139_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand; this branch only consumes
				// the queued intent.
				;
			}
		}
	}
	

}
