/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a file, EXPAND
 * rebuilds the loaded playlist from string-array resources, and SAVE writes it back. The three
 * jobs share the static loadedPlaylist, so EXPAND and SAVE act on whatever a previous LOAD, EXPAND
 * or setLoadedPlaylist left there. Each job records its progress through setStatus in shared
 * preferences, where readStatus and the is… helpers can poll it from any component. Results and
 * failures go out as broadcasts. A CANCEL intent is caught in onStartCommand so that it can reach
 * a job that is still running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** IntentService to handle long-running operations for manipulating Playlists in the background.
 * 
 */
public class Audio272219_PlaylistManager extends IntentService
{
	/**
	 * Set during EXPAND; volatile because onStartCommand and onDestroy run on the main thread and
	 * read it to cancel the running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand; the worker thread checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new store is made by each load or save; onStartCommand and onDestroy mark it CANCELLED to
	 * stop a running operation.
	 */
	private volatile Playlist.PlaylistStore store;

	/**
	 * Static, so the playlist outlives the service instance between intents; receivers of the
	 * loaded and expanded broadcasts read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist pl)
	{
		loadedPlaylist = pl;
	}
	
	/**
	 * Static method to read PlaylistManager's last status value
	 * directly from shared preferences.
	 * 
	 * @param cw context
	 * @return PlaylistManager.status
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Stays UNKNOWN when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = cw.getSharedPreferences("com.sytabex.musikpopsunda.Audio272219.PlaylistManager", Context.MODE_PRIVATE);
		if(p != null && p.contains("STATUS"))
		{
			// The stored string must be an enum constant name, which is what setStatus writes; any
			// other string makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/** Method to load a Playlist in a background thread.
	 *  Returns null if the file is missing, stale or unreadable.
	 * 
	 * @param fn file name
	 * @param maxAge maximum age in milliseconds, or 0 for no limit
	 */
	private Playlist loadPlaylist(String fn, long maxAge)
	{
		Playlist pl = null;
		store = new Playlist.PlaylistStore();
		if(store != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				store.load(this,fn);

				// On cancellation or failure pl stays null and the status is left at the caller's
				// LOADING.
				if(!store.isCancelled() && !store.isFailed())
				{
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
					// 90000000 > maxAge, so STALE and null. A negative age (a timestamp in the
					// future) is also stale; maxAge of 0 or less skips the check.
					long age = now-store.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = store.toPlaylist( this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String fn)
	{
		// A null playlist or a null or empty name skips the save and falls through to
		// ERROR_SAVING.
		if(pl != null && fn != null && !"".equals(fn))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(pl);
			if(store != null)
			{
				try
				{
					store.save(this,fn);
					setStatus(PlaylistStatus.SAVED);
					Intent successIntent = new Intent();
					successIntent.setAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_SAVED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fn);
					sendBroadcast(successIntent);
					// Returning here skips the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached on bad arguments or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fn, null);
	}

	/**
	 * Create an "error" broadcast to indicate an error has occurred.
	 * 
	 * @param filename file name to include, or null
	 * @param playlistId playlist ID to include, or null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at call time, so each caller sets the status first.
		errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Set this instance's <b>status</b> field and
	 * write it into shared preferences.
	 * 
	 * @param s The new status
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences p = getSharedPreferences("com.sytabex.musikpopsunda.Audio272219.PlaylistManager", Context.MODE_PRIVATE);
		if(p != null)
		{
			Editor ed = p.edit();
			if(ed != null)
			{
				ed.putString("STATUS", s.name());
				// commit writes synchronously, so the new status can be read by readStatus as soon
				// as setStatus returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Constructor
	 */
	public Audio272219_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio272219_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/** Handle Intents from a Service Context. This method is called on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fn = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, that is 24 hours.
				long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(fn == null || "".equals(fn))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
				else
				{
					Playlist pl = loadPlaylist(fn, maxAge);
					// A CANCEL can arrive during the load, so cancellation is checked first and
					// wins over any loaded result.
					if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					}
					else if(pl != null)
					{
						if(pl != null)
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = pl;
							loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fn);
							sendBroadcast(loadIntent);
						}
					}
					else
					{
						// Here the STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the store failed without an exception.
						Intent notloadIntent = new Intent();
						notloadIntent.setAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notloadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
						notloadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fn);
						sendBroadcast(notloadIntent);
					}
				}
			}
			else if("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist exp = null;
				Playlist pl = loadedPlaylist;
				if(pl != null)
				{
					// Later error broadcasts report this ID even after expansion has produced a
					// new playlist.
					final String idInTheBeginning = pl.id; // Record original ID
					// Each ID must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, including the
					// default 0.
					final int fnRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fn = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A missing extra (null) also passes this test; savePlaylist then reports
					// ERROR_SAVING.
					if(!"".equals(fn))
					{
						save = intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if(pl != null)
					{
						Resources rr = getResources();
						if(rr != null)
						{
							// The expander starts from the current ID and title, and copies the
							// remaining metadata below before the four parallel arrays are
							// expanded and built.
							expander = new Playlist.PlaylistExpander(pl.id,pl.title);
							if(expander != null)
							{
								String[] files = rr.getStringArray(fnRes);
								String[] titles = rr.getStringArray(titlesRes);
								String[] descs = rr.getStringArray(descsRes);
								String[] types = rr.getStringArray(typesRes);
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.image = pl.image;
								exp = expander.expand(files,titles,descs,types).build();
							}
						}
					}

					// Cancellation by onStartCommand overrides any result.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idInTheBeginning);
					}
					else if(exp != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(exp != null)
						{
							Intent expandIntent = new Intent();
							expandIntent.setAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting its new ID.
							loadedPlaylist = exp;
							expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", exp.id);
							sendBroadcast(expandIntent);
						}
						// Saving happens after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVED or ERROR_SAVING.
						if(save)
						{
							savePlaylist(exp,fn);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idInTheBeginning);
					}
				}
				else
				{
					// EXPAND with nothing loaded fails with no file name or ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"));
			}
			else if("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		// Handle a CANCEL intent here, because IntentService would only deliver it
		// to onHandleIntent after the current operation has finished.
		if(intent!= null && "com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Runs on the main thread while onHandleIntent may still be busy; the volatile fields
			// carry these changes to the worker.
			cancelled = true;
			if(store != null)
			{
				// Sets the store's state directly so a running load or save can see the
				// cancellation.
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			// Leads to onDestroy, which cancels whatever is still running or pending.
			this.stopSelf();
		}
		// The intent is still queued, so CANCEL also reaches onHandleIntent later, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public void onDestroy()
	{
		// A store is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if( status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
		{
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
}
