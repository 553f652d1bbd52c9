/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. Progress is kept in the status field and also
 * written to SharedPreferences, so the static query helpers can read it from any context. The
 * static currentPlaylist is shared state: LOAD and EXPAND replace it, EXPAND reads it as input,
 * and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread, which reaches the loader and expander that the
 * worker thread is using.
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

public class Audio272250_PlaylistManager extends IntentService
{
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast send its name, and
	 * onDestroy reads it. Volatile because the main thread reads it while the worker thread writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent store used by a load or save. onStartCommand and onDestroy mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers on the worker thread.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Returns a playlist only when the stored copy loaded and is young enough; otherwise it
	 * returns null and the reason is left in status. A maxAgeMillis of zero or less turns off the
	 * age check. For example, with a start of 10,000, a stored timestamp of 4,000 and a max age of
	 * 5,000, the age is 6,000, so the status is STALE and null is returned. A timestamp later than
	 * the start gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				final long startTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// If the load was cancelled or failed, status stays LOADING and null is returned.
				if (!loader.isCancelled() && !(loader.isFailed()))
				{
					final long ageMillis = startTimeMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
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

		return playlist;
	}


	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was stored. A stored name
	 * that matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272250.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Any failure ends in ERROR_SAVING and an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException. After an IOException the status stays SAVING until the !saved
	 * branch runs.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Uses commit, which writes synchronously, so a getStatus call on another thread sees the new
	 * value once this returns. The field is updated first because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272250.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Sends whatever status is current, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcast);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	public Audio272250_PlaylistManager()
	{
		super("Audio272250_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * A load is cancelled but a save is not, because status is SAVING during a save.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;

		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// An empty or missing filename skips the load and reports ERROR_LOADING.
			if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander check also covers an expander left cancelled by an earlier
					// EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent bcast = new Intent();
								bcast.setAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers can fetch the new playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bcast);
							}
						}
						else
						{
							Intent bcast = new Intent();
							bcast.setAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss, such as STALE or NOT_FOUND, or LOADING
							// when the store reported cancel or failure.
							bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);
				Playlist input = currentPlaylist;
				String playlistId = null, filename = null;
				boolean saveAfterLoad = false;
				if (input != null)
				{
					playlistId = input.id;
					// Each resource id defaults to 0. getStringArray throws for an id that names
					// no array, so senders must supply all four ids.
					int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A missing filename is not equal to "", so the flag can be true with a null
					// filename; savePlaylist then reports ERROR_SAVING.
					saveAfterLoad = (!"".equals(filename) && intent.getBooleanExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					}
					else if (input != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(input.id, input.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.description = input.description;
								expander.category = input.category;
								expander.author = input.author;
								expander.image = input.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent bcast = new Intent();
							bcast.setAction("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist with the expanded one, and the
							// broadcast sends its id.
							currentPlaylist = playlist;
							bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bcast);
						}

						if (saveAfterLoad)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can reach work that
	 * onHandleIntent is still doing on the worker thread. The intent is still passed to super,
	 * which queues it, but onHandleIntent does nothing for CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272250.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
