/*
 * Runs playlist requests on a background worker: loading a stored playlist file, expanding the
 * current playlist from resource string arrays, and saving it back to a file. Intents with LOAD,
 * EXPAND or SAVE actions are queued to onHandleIntent, which drives Playlist.PlaylistStore or
 * Playlist.PlaylistExpander and reports each outcome as a broadcast. Every step goes through
 * setStatus, which keeps the status both in a field and in SharedPreferences, so other components
 * can poll it with readStatus and the is* helpers. The static currentPlaylist is the state shared
 * between requests: LOAD and EXPAND replace it, and EXPAND and SAVE need it set beforehand. A
 * CANCEL intent is handled in onStartCommand on the main thread, flagging the loader or expander
 * that the worker is using.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272274_PlaylistManager extends IntentService {
	// The playlist that is currently in use.
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread; each request replaces them and
	 * nothing resets them to null.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistStore loader = null;
	
	// Whether the request to do work in this service has been cancelled.
	private volatile boolean cancelled;
	// Status of the last playlist operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio272274_PlaylistManager() {
		super("Audio272274_PlaylistManager");
	}
	
	// Get the currently initialized playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	/**
	 * Assign the currentPlaylist to this.
	 * 
	 * @param playlist	The playlist to be set as the
	 *                  current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status that setStatus committed under the same preferences name, returning UNKNOWN
	 * when no status has been stored yet; the stored text is turned back into a constant with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = null;
		String status = null;
		
		settings = contextWrapper.getSharedPreferences(
				"com.sytabex.musikpopsunda.Audio272274.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				newStatus = PlaylistStatus.valueOf(status);
			}
		}
		
		return newStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so an expansion makes both checks report busy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}

	/**
	 * Load a Playlist from a file if its age is less than maxAgeMillis.
	 * 
	 * @param filename		The filename of the playlist file to be loaded.
	 * @param maxAgeMillis	The maximum age in milliseconds, no limit if 0 or less.
	 * @return				The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The current time is taken before the load, so a file's age is measured from the
				// start of the request.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the operation has not been cancelled or stopped.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the default maxAgeMillis of 86400000 and a file saved two days ago,
					// lastUpdatedMillis is 172800000, which exceeds the limit, so the status
					// becomes STALE and null is returned. A negative age (a timestamp in the
					// future) is also stale, and a maxAgeMillis of 0 or less accepts any age. If
					// the store reports cancelled or failed, the status stays LOADING and null is
					// returned.
					long lastUpdatedMillis =
							nowMillis - loader.timestamp;
					if ((maxAgeMillis > 0) &&
						((lastUpdatedMillis < 0) ||
						 (lastUpdatedMillis > maxAgeMillis))) {
						// Do not load old playlist, it is indeed
						// stale.
						setStatus(PlaylistStatus.STALE);
					}
					else {			
						// Playlist is not stale, load it.
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}					
				}
			}
			catch (FileNotFoundException e) {
				// So, the playlist file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Any I/O error other than a missing file ends up here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel sets the instance flag checked by onHandleIntent and marks the running store or
		// expander, then stops the service.
		if ((intent != null) && 
			("com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// Every intent, CANCEL included, is still passed to the superclass, which queues it for
		// onHandleIntent; there it matches no action and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// If an asynchronous task is executing then cancel that task.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null)) {
				if ((loader.isPending()) || (loader.isRunning())){
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	// Handles the load, expand and save actions; the cancel action
	// is handled in onStartCommand.
	protected void onHandleIntent(Intent intent) {
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);			

					// Cancellation is checked before the result, so even a playlist that finished
					// loading is discarded once a cancel has arrived.
					if ((cancelled) ||
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent loadedPlaylist = new Intent();
							loadedPlaylist.setAction(
									"com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = newPlaylist;
							loadedPlaylist.putExtra(
									"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loadedPlaylist);
						}
					}
					else {
						// Reached with status STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
						// failed store, and the STATUS extra tells receivers which of these
						// applies.
						Intent notLoadedPlaylist = new Intent();
						notLoadedPlaylist.setAction(
								"com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedPlaylist.putExtra(
								"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedPlaylist.putExtra(
								"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(notLoadedPlaylist);
					}
				}
				else {
					// A missing or empty FILENAME extra is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if ("com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand, read once for this request.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					String playlistId = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;

					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					String filename = null;
					boolean savePlaylistAfterExpanding = false;
		
					// Get resource ids from intent extras.
					playlistId = playlistToExpand.id;
					// Each of the four resource id extras must name a string array; any one that
					// is missing defaults to 0 and is passed to getStringArray unchanged.
					filesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
							0);
					titlesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
							0);
					descriptionsResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					trackTypesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so saving can still be requested and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylistAfterExpanding =
								intent.getBooleanExtra(
										"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
		
					// And then do the playlist expansion into the playlist
					// that will be broadcast.
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began ends the request here with the
					// id of the playlist that would have been expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander =
									new Playlist.PlaylistExpander(
											playlistToExpand.id,
											playlistToExpand.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
					
								// The expander gets its id and title from its constructor, and the
								// remaining metadata is copied here so the built playlist keeps
								// them.
								expander.description =
									playlistToExpand.description;
								expander.author =
										playlistToExpand.author;
								expander.category =
										playlistToExpand.category;
								expander.image =
										playlistToExpand.image;
								expandedPlaylist =
										expander.expand(
												files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag wins over a built result, so a cancelled
					// expansion is never broadcast or saved.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(
									"com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							expandedPlaylistIntent.putExtra(
									"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(expandedPlaylistIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
	
				// Saves whatever currentPlaylist holds when this request runs; a null playlist or
				// empty filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
		}
		
	}

	/**
	 * Shared by the SAVE action and by EXPAND with SAVE_AFTER_EXPANDING; the new store is kept in
	 * loader, so the cancel in onStartCommand can mark it.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if ((newPlaylist != null) && (filename != null) &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(newPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedPlaylist = new Intent();
					savedPlaylist.setAction("com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					savedPlaylist.putExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(savedPlaylist);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the STATUS extra in broadcasts, while commit writes synchronously, so
	 * readStatus in any component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings =
				getSharedPreferences(
						"com.sytabex.musikpopsunda.Audio272274.PlaylistManager",
						ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status before calling;
	 * filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(
				"com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
					filename);				
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);				
		}
		sendBroadcast(errorIntent);
	}
}
