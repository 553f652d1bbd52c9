/*
 * Loads, expands and saves playlists on the IntentService worker thread, and keeps a status value
 * that setStatus writes through to private SharedPreferences so that static helpers can read it
 * from any context. onHandleIntent handles LOAD, EXPAND and SAVE: LOAD calls loadPlaylist and
 * stores the result in the static currentPlaylist, EXPAND builds a new playlist from that one plus
 * string-array resources and may then call savePlaylist, and SAVE writes the current playlist.
 * Each outcome is announced by a broadcast. CANCEL is caught in onStartCommand on the main thread,
 * so it can flag the running loader or expander while the worker is still busy.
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

public class Audio272266_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance: EXPAND and SAVE work on whatever the last
     * successful LOAD or EXPAND, or setCurrentPlaylist, left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent uses them on the worker thread. The same loader field holds the store for
     * both loads and saves.
     */
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after a CANCEL every later intent this instance handles ends up
     * cancelled.
     */
    private volatile boolean cancelled = false;
    
	public Audio272266_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio272266_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
        // stop any file I/O still in progress, unless a save is running
        if (PlaylistStatus.SAVING != status &&
            null != loader && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        // if this service is shut down for any reason, stop the expander
        // if it's running
        if (null != expander && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
		super.onDestroy();
	}

	/**
	 * Reads the value persisted by setStatus, so it needs no service instance. It returns UNKNOWN
	 * if no status has ever been written, and the stored text is always a constant's name()
	 * because setStatus is the only writer.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.sytabex.musikpopsunda.Audio272266.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return PlaylistStatus.EXPANDING == getStatus(ctx);
	}

	/**
	 * For example, a status of EXPANDED or SAVED gives false, while SAVING or EXPANDING gives
	 * true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		return (PlaylistStatus.SAVING == ps ||
				PlaylistStatus.EXPANDING == ps);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		return (PlaylistStatus.LOADING == ps ||
				PlaylistStatus.EXPANDING == ps);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Callers set the failure status first, because receivers learn the cause only from the STATUS
     * extra, for example ERROR_LOADING or CANCELLED_EXPANDING. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
    }

	// this should be the ONLY place where we update the status member var
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
        
        // update prefs so that statics that need to know the current expansion
        // status can access that info
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272266.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed)
			{
				ed.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus already sees the new value before
				// any broadcast that follows.
				ed.commit();
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued. Handling CANCEL here lets it act while
     * onHandleIntent is still busy with an earlier intent, instead of waiting behind it in the
     * queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.CANCEL".equals(action))
            {
                // someone wants us stopped now, so cut short any loading,
                // saving, or expanding ops
                cancelled = true;
                
                if (null != loader)
                {
                    // close up streams as soon as possible
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                
                // Stopping leads to onDestroy, which flags the loader and expander again.
                stopSelf();
            }
        }
        
        // if you override onStartCommand(), you must call the parent here!
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String pname = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// The default age is one day: 24*60*60*1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);

				if (null == pname || "".equals(pname))
				{
					// no file name to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pname, null);
					return;
				}

				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
				// and returns non-null only for FRESH.
				Playlist loaded = loadPlaylist(pname, maxAge);
				
				// Cancellation is checked first, so a cancel wins even if the load still returned
				// a playlist.
				if (cancelled
					|| (null != loader && loader.isCancelled())
					|| (null != expander && expander.isCancelled()))
				{
					// somebody wants us to stop: set new status and broadcast
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pname, null);
				}
				else if (null != loaded)
				{
					if (null != loaded)
					{
						Intent intentLoaded = new Intent();
						intentLoaded.setAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = loaded;
						intentLoaded.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", pname);
						sendBroadcast(intentLoaded);
					}
				}
				else
				{
					// something happened and playlist load failed:
					// set new status/intent/broadcast
					Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Here STATUS carries the reason loadPlaylist recorded, for example STALE for
					// a file older than maxAge or NOT_FOUND for a missing file.
					intentNotLoaded.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
					intentNotLoaded.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", pname);
					sendBroadcast(intentNotLoaded);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = getCurrentPlaylist();
				if (null == inputPlaylist)
				{
					// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist outputPlaylist = null;
				String inputPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descsResId = 0;
				int typesResId = 0;
				String outputPlaylistFileName = null;
				boolean saveAfterExpansion = false;
				if (null != inputPlaylist)
				{
					inputPlaylistId = inputPlaylist.id;
					
					// Each resource id defaults to 0 when its extra is absent.
					filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					outputPlaylistFileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpansion = !"".equals(outputPlaylistFileName) && intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled)
				{
					// cancelled before starting: set new status and broadcast
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				else if (null != inputPlaylist)
				{
					Resources r = getResources();
					if (null != r)
					{
						// Stored in the field before expand runs, so CANCEL or onDestroy can reach
						// it mid-expansion.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (null != expander)
						{
							// expansion parameters
							String[] expFiles = r.getStringArray(filesResId);
							String[] expTitles = r.getStringArray(titlesResId);
							String[] expDescs = r.getStringArray(descsResId);
							String[] expTrackTypes = r.getStringArray(typesResId);

							// expand it; if failed, then don't save it
							expander.description = inputPlaylist.description;
							expander.category = inputPlaylist.category;
							expander.author = inputPlaylist.author;
							expander.image = inputPlaylist.image;
							// The four resource arrays are passed together to expand, and build()
							// produces the new playlist.
							outputPlaylist = expander.expand(expFiles, expTitles, expDescs, expTrackTypes).build();
						}
					}
				}
				
				// Checked after expansion, so a cancel that arrived during expand discards any
				// output.
				if (null != expander && expander.isCancelled())
				{
					// cancelled: set new status and broadcast
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
				else if (null != outputPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (null != outputPlaylist)
					{
						Intent intentExpanded = new Intent();
						intentExpanded.setAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = outputPlaylist;
						intentExpanded.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
						sendBroadcast(intentExpanded);
					}

					// The status then moves from EXPANDED to SAVING to SAVED or ERROR_SAVING, and
					// savePlaylist sends its own second broadcast.
					if (saveAfterExpansion)
					{
						savePlaylist(outputPlaylist, outputPlaylistFileName);
					}
				}
				else
				{
					// playlist expansion failed: set new status and broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = getCurrentPlaylist();
				String filenameToSave = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");

				// If no playlist is loaded or no filename is given, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlistToSave, filenameToSave);
			}
			else if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Age is now minus the store's timestamp. With maxAge 86,400,000 and a file saved 2 hours ago,
	 * savTime is 7,200,000, which gives FRESH and a playlist. A file saved 2 days ago, or with a
	 * timestamp in the future, gives STALE and null. A maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistStore();
		if (null != loader)
		{
			try
			{
				// load up the playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled or fails without throwing returns null and leaves the
				// status unchanged.
				if ((!loader.isCancelled() && !loader.isFailed()))
				{
					long savTime = now - loader.timestamp;
					if (maxAge <= 0 || (savTime >= 0 && savTime <= maxAge))
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saving needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException,
	 * it ends in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist saving, String outfile)
	{
		boolean saved = false;
		
		if (null != saving && null != outfile && !"".equals(outfile))
		{
			// Set again here because the EXPAND path reaches this method with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader with a store around this playlist lets CANCEL flag it, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistStore(saving);
			
			// do the actual playlist save this method was created for
			if (null != loader)
			{
				try
				{
					loader.save(this, outfile);
					saved = true;
				}
				catch (IOException e)
				{
					saved = false;
					e.printStackTrace();
				}
			}
		}
		
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", outfile);
			sendBroadcast(intent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outfile, null);
		}
	}
}
