/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist if it is fresh enough, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go into the static
 * currentPlaylist, and each outcome is announced by a broadcast that carries the filename,
 * playlist id or status. Every status change is also committed to SharedPreferences, so other
 * components can poll it through the static getStatus, isLoading, isSaving and isExpanding. EXPAND
 * and SAVE act on whatever LOAD or setCurrentPlaylist left in currentPlaylist. CANCEL is handled
 * in onStartCommand so that it can stop a job that is already running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272127_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with the rest of the app; it is
	 * replaced only by a successful LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED intent read it.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the store loads without cancel or failure and the file is
	 * fresh; otherwise it returns null. A cancelled or failed load leaves the status as the caller
	 * set it (LOADING). A max_age_ms of zero or less turns off the age check. Example: with the
	 * default of one day (86,400,000 ms), a file stamped 90,000,000 ms ago is marked STALE.
	 */
	private Playlist loadPlaylist (String filename, long max_age_ms)
	{
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null)
		{
			try
			{
				// Time is taken before the load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					return loadedPlaylist;
				}
				else
				{
					// A file older than max_age_ms, or dated in the future, is stale.
					if (max_age_ms <= 0 ||
					    ((now - playlistFile.timestamp >= 0) && (now - playlistFile.timestamp <= max_age_ms)))
					{
						loadedPlaylist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist (Playlist list)
	{
		Audio272127_PlaylistManager.currentPlaylist = list;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored. The stored string must name an enum
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272127.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand can end with a save.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The string names the worker thread. The in-memory status starts as UNKNOWN, but the
	 * persisted status is left alone until the first setStatus call.
	 */
	public Audio272127_PlaylistManager ()
	{
		super("Audio272127_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING and an ERROR
	 * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist (Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistStore(pl);
		if (playlistFile == null)
		{
			return;
		}
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory field is set first and commit writes synchronously, so a broadcast sent right
	 * after this call already matches what getStatus returns.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272127.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the in-memory field, so callers must call setStatus before
	 * calling this method.
	 */
	private void broadcastError (String filename, String playlist_id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null)
		{
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy ()
	{
		// A load in progress is marked cancelled, but a save in progress is left to finish.
		if ( status != PlaylistStatus.SAVING
		  && playlistFile != null
		  && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one after another in the order they were queued, so an EXPAND queued
	 * after a LOAD sees the playlist that the LOAD produced.
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// If the intent gives no maximum age, the limit is one day.
				final long max_age_ms = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, max_age_ms);
				// Cancellation is checked after the load, so a playlist read while a CANCEL
				// arrived is thrown away instead of being published.
				if (cancelled ||
				    (playlistFile != null && playlistFile.isCancelled()) ||
				    (playlistExpander != null && playlistExpander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null)
				{
					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast is sent, so receivers can
						// read it through getCurrentPlaylist.
						Audio272127_PlaylistManager.currentPlaylist = pl;
						broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if
					// the store reported cancel or failure without throwing.
					broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				if (pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept before expanding so that the error broadcasts can name the base
				// playlist.
				final String basePlaylistID = pl.id;
				// The four resource ids must name string arrays; the expander receives them as
				// parallel lists of files, titles, descriptions and track types.
				final int files_res_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res_id = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. If SAVE_AFTER_EXPANDING is set, savePlaylist
				// then rejects the null name with ERROR_SAVING after the expand has already
				// succeeded.
				final boolean save = (!"".equals(filename)
					&& intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if (pl != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The new playlist keeps the base playlist's id, title, description,
						// image, author and category; only its tracks come from the resources.
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							playlistExpander.description = pl.description;
							playlistExpander.image = pl.image;
							playlistExpander.author = pl.author;
							playlistExpander.category = pl.category;
							expandedPlaylist = playlistExpander
								.expand(files, titles, descriptions, track_types)
								.build();
						}
					}
				}

				// A cancel during expansion discards any result, and currentPlaylist stays as it
				// was.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistID);
					return;
				}

				if (expandedPlaylist != null)
				{
					// The order is: EXPANDED status, then the currentPlaylist swap, then the
					// broadcast, then the optional save, which moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio272127_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistID);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.SAVE".equals(action))
			{
				// If no playlist is current, savePlaylist turns this status into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.CANCEL".equals(action))
			{
				// Using onStartCommand instead.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches a running job
	 * at once. The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
	 * it. The cancelled flag stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
