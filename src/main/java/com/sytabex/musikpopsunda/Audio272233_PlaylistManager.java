/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records its status in a volatile field and
 * commits it to SharedPreferences through setStatus, so other components can poll it with
 * readStatus, isLoading, isSaving and isExpanding without binding to the service. A successful
 * load or expand replaces the static currentPlaylist, which EXPAND and SAVE then work on, so an
 * expand needs an earlier load or setCurrentPlaylist. CANCEL is handled in onStartCommand on the
 * main thread; it sets flags that the worker checks once each step ends.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio272233_PlaylistManager extends IntentService {
	/**
	 * These action strings choose the branch in onHandleIntent, except CANCEL, which does its work
	 * in onStartCommand before the intent is queued.
	 */
	public static final String ACTION_LOAD =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.SAVE";

	/**
	 * Keys for request extras and result-broadcast extras; the four resource-id extras are read
	 * only by EXPAND and default to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it only on success,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * setStatus writes the status enum name under PREFKEY_STATUS in this preferences file, and
	 * readStatus reads it from any ContextWrapper.
	 */
	public static final String PREFS_NAME =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager";
	public static final String PREFKEY_STATUS = "STATUS";

	/**
	 * All result broadcasts carry CATEGORY_DEFAULT; ERROR also carries the status name, so
	 * receivers can tell which operation failed and how.
	 */
	public static final String BROADCAST_ERROR =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; cancelled is only ever set to true, so it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that a cancel or onDestroy can reach the store or expander while the
	 * worker thread is still using it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio272233_PlaylistManager() {
		super("Audio272233_PlaylistManager");
	}

	/**
	 * Puts the current status name on the broadcast and adds the filename and playlist id only
	 * when they are non-null, so receivers must handle either extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as both loading and saving in the helpers below, so a caller that checks
	 * isLoading or isSaving also waits for an expansion.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentlyLoadingStatus = readStatus(contextWrapper);
		return currentlyLoadingStatus == PlaylistStatus.LOADING ||
				currentlyLoadingStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentlySavingStatus = readStatus(contextWrapper);
		return currentlySavingStatus == PlaylistStatus.SAVING ||
				currentlySavingStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads the file through a fresh PlaylistStore and keeps the result only if its saved
	 * timestamp is recent enough. It returns null when the store is cancelled or fails (status
	 * stays LOADING), when the file is stale, when it is missing, or on an IOException.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned before load starts so that a cancel arriving on the main thread can mark this
		// store CANCELLED mid-load.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not add
				// to the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				long elapsedSinceSave = 0;
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// wasn't able to load playlist
				} else {
					elapsedSinceSave = now - playlistStore.timestamp;
					// A max age of zero or less skips the check, and a negative elapsed time (a
					// timestamp ahead of the clock) counts as stale; for example, with the default
					// of 86,400,000 ms, a file saved 90,000,000 ms ago gives STALE and a null
					// result.
					if (maxAgeMillis <= 0 || (elapsedSinceSave >= 0 && elapsedSinceSave <= maxAgeMillis)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string must be an exact
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFKEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a running or pending store unless a save is in progress, and cancels any active
	 * expander.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null &&
					(playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoading is true for the whole request,
				// including the file read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default works out to 86,400,000 ms; any value of zero or below turns off the
				// age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours at most, specifying 0 means infinity

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					Intent broadcastIntent;
					// The cancel checks run only after loadPlaylist returns, so a load cancelled
					// at the end reports CANCELLED_LOADING even if a playlist was read, and
					// currentPlaylist is left unchanged.
					if (cancelled ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// loading cancelled for some reason
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the store reported failure
						// without an exception.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails at once, without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newExpandedPlaylist = null;

				// A local snapshot, so the id reported on cancel or error is the id that was
				// submitted, even though a success replaces currentPlaylist.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String submittedForExpansion = playlistToExpand.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when saving is requested, but savePlaylist
					// then rejects it and broadcasts ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion begins ends the request without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;

						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title, copies
							// the rest of its metadata, and is then given the four string arrays
							// to expand and build.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.image = playlistToExpand.image;
								newExpandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancel during expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, submittedForExpansion);
					} else if (newExpandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newExpandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newExpandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING before the next queued request
						// starts.
						if (saveExpandedPlaylist) {
							savePlaylist(newExpandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, submittedForExpansion);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while the
	 * worker is still busy with an earlier request; the intent is still passed to super and
	 * queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reaches ERROR_SAVING and an error broadcast on a null playlist, a null or empty filename, or
	 * an IOException; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String filename) {
		if (playlistToBeSaved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this store alone.
			playlistStore = new Playlist.PlaylistStore(playlistToBeSaved);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and then commits the name synchronously, so readStatus in another
	 * component sees the change as soon as this returns; the blocking write happens on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
