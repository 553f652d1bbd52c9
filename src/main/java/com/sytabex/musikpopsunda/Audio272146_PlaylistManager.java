/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued Intent at a time, and reports each outcome by broadcast. A loaded or
 * expanded playlist lands in the static currentPlaylist, which a later EXPAND reads and a later
 * SAVE writes out, so a LOAD or setCurrentPlaylist must come first. Every step records a
 * PlaylistStatus both in the status field and in private shared preferences, which is how the
 * static queries read progress from any context. A CANCEL Intent is acted on in onStartCommand,
 * while the worker may still be busy, by flagging the service and cancelling the active store or
 * expander.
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
 * <p>An asynchronous message-processing component which manages the process of
 * loading, expanding and storing playlists.<p>
 * <p>Usage:
 * <ul>
 * <li>Start the service with an Intent whose action is the command to perform.
 * <li>Commands are executed asynchronously, so the calling thread should
 * listen to the broadcast messages for indications that the command
 * completed. If the command actually completed, the specific notification
 * will be that the playlist is loaded, saved or expanded. If the command did
 * not complete, a notification will be broadcast to indicate that the
 * operation was not performed or was cancelled before it completed.
 * <li>Once the command is issued, it can be cancelled by destroying the
 * service instance, or by calling startService again with the Intent used to
 * originally issue the command but with the command changed from
 * action.<i>COMMAND</i> to action.CANCEL.
 * </ul>
 * <p>Broadcast messages:
 * <ul>
 * <li><code>broadcast.PLAYLIST_LOADED</code> - The operation action.LOAD was
 * called and the playlist was successfully loaded from storage.
 * <li><code>broadcast.PLAYLIST_NOT_LOADED</code> - The operation
 * action.LOAD was called but the playlist was not loaded from storage.
 * <li><code>broadcast.PLAYLIST_EXPANDED</code> - The operation action.EXPAND
 * was called and the playlist was successfully expanded.
 * <li><code>broadcast.PLAYLIST_SAVED</code> - The operation action.SAVE was
 * called and the playlist was successfully saved to storage.
 * <li><code>broadcast.ERROR</code> - An error occurred, or the operation was
 * cancelled.
 * </ul>
 */
public class Audio272146_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the app through the static accessors; within this service it
	 * is replaced only when a load or an expansion succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last persisted status; broadcasts copy its name, and onDestroy reads it to
	 * decide whether a store may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The store and expander of the operation in progress, kept so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel them; volatile makes those writes
	 * visible to the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL Intent and checked after a load and before an expansion; once set, it stays
	 * set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() 
	{
		return Audio272146_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		Audio272146_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service can poll progress;
	 * returns UNKNOWN when nothing is stored, and a stored name that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272146.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as busy here and in isSavingOrExpanding, since an expansion replaces
	 * currentPlaylist on success and may save afterwards.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public Audio272146_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio272146_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the store is left alone so that a save in progress can complete; otherwise
		// a running or pending store is cancelled by setting its state directly.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistStorage != null 
					&& (this.playlistStorage.isRunning() || this.playlistStorage.isPending()))
			{
				this.playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		// An expansion is cancelled whatever the status.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String intentAction = intent.getAction();

			// Handled here rather than in onHandleIntent because the worker runs intents one at a
			// time and would reach this CANCEL only after the current command had finished; unlike
			// onDestroy, it cancels the store even during a save.
			if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.CANCEL".equals(intentAction)) 
			{
				this.cancelled = true;

				if (this.playlistStorage != null) 
				{
					this.playlistStorage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (this.expander != null) 
				{
					this.expander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancellation checks above.
				this.stopSelf();
			}
		}

		// Every Intent, CANCEL included, is passed on and queued for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the field first, then persists the name with commit, which writes synchronously before
	 * it returns, so getStatus sees the new value as soon as this call ends.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		SharedPreferences preferences = this.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272146.PlaylistManager",
				MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Analyzes an Intent by its action and determines what to do with it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String intentAction = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.LOAD".equals(intentAction)) 
			{
				// load from storage
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// the max age defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// if loading was not cancelled
					if (!this.cancelled
							&& (this.playlistStorage == null || !this.playlistStorage.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) 
					{
						// send it back to the app
						if (playlist != null) 
						{
							if (playlist != null) 
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static is replaced before the broadcast is sent, so
								// receivers read the new playlist.
								Audio272146_PlaylistManager.currentPlaylist = playlist;

								broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						// did not load
						else
						{
							// A null result without cancellation means loadPlaylist left a status
							// such as STALE, NOT_FOUND or ERROR_LOADING, or kept LOADING when the
							// store reported failure; the STATUS extra tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Cancellation wins over any result, so even a loaded playlist is
						// discarded here.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} 
			else if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.EXPAND".equals(intentAction)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null; 
				// Snapshot of the static, so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio272146_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null)
				{
					String id = currentPlaylist.id;
					// The four ids default to 0, which names no resource, so the caller must
					// supply all four for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one does not, because
					// "".equals(null) is false; savePlaylist then reports ERROR_SAVING. For
					// example, FILENAME "" with SAVE_AFTER_EXPANDING true expands without saving.
					boolean saveAfterExpanding = ("".equals(filename) 
							? false : intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived before this command started stops it before any
					// resources are read.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{
							// The expander is stored in the field before expanding, so a CANCEL
							// that arrives during expand can reach it.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (this.expander != null) 
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Metadata not passed to the constructor is copied from the
								// current playlist, so the expanded playlist keeps it.
								this.expander.author = currentPlaylist.author;
								this.expander.category = currentPlaylist.category;
								this.expander.description = currentPlaylist.description;
								this.expander.image = currentPlaylist.image;
								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a playlist built despite a
					// cancel is dropped.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (playlist != null) 
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static is replaced before broadcasting, so receivers see the
							// expanded playlist.
							Audio272146_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
					
						// Saving runs on this same worker thread after the EXPANDED broadcast, so
						// receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
						// error.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else 
					{
						// Reached when no resources were available or the build returned null.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);					
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.SAVE".equals(intentAction))
			{
				// SAVE writes whatever currentPlaylist holds at this moment; with no playlist,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio272146_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.CANCEL".equals(intentAction))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcasts PLAYLIST_SAVED only when save returns without an IOException; a null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING, with the filename, if
	 * any, in the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// save the Playlist
			this.playlistStorage = new Playlist.PlaylistStore(playlist);
			
			if (this.playlistStorage == null)
			{
				return;
			}

			try
			{
				this.playlistStorage.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Loads the stored playlist and keeps it only if its saved timestamp is fresh enough; returns
	 * null for stale, missing, failed or cancelled loads and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistStorage = new Playlist.PlaylistStore();

		if (this.playlistStorage != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the saved
				// age.
				long thisLongAsSystemTime = System.currentTimeMillis();

				this.playlistStorage.load(this, filename);
				
				if (this.playlistStorage.isCancelled() || this.playlistStorage.isFailed())
				{
					return null;
				}

				long savedAge = thisLongAsSystemTime - this.playlistStorage.timestamp;

				// With the default limit of 86400000 and a timestamp two days old, savedAge is
				// 172800000, over the limit, so the status becomes STALE and null is returned; a
				// limit of 0 or less accepts any age, and a timestamp in the future (negative age)
				// counts as stale.
				if ((maxAgeMillisecs > 0) 
						&& (savedAge < 0 || savedAge > maxAgeMillisecs)) 
				{
					this.setStatus(PlaylistStatus.STALE);
				}
				else 
				{
					playlist = this.playlistStorage.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException nf) 
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gets NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) 
		{
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) 
		{
			broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}
