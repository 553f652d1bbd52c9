/*
 * Runs playlist jobs as an IntentService, so LOAD, EXPAND and SAVE requests are handled one at a
 * time on a worker thread, while CANCEL is picked up earlier on the main thread in onStartCommand.
 * The static playlist field passes data between jobs and callers in the same process: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it, so EXPAND and SAVE depend on an earlier load or
 * setPlaylist. Each status change is saved to private SharedPreferences, so the static is* helpers
 * can report progress to other components through any ContextWrapper. Results go out as broadcasts
 * in the default category, carrying the filename, the playlist id or the status name.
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

public class Audio272234_PlaylistManager extends IntentService {


	/**
	 * Shared by every instance of the service and its callers in the process, and replaced only
	 * after a successful load or expansion.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared for the life of this service instance, so later jobs queued
	 * to the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272234_PlaylistManager() {
        super("Audio272234_PlaylistManager");
    }

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio272234_PlaylistManager.playlist = playlist;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.Audio272234.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored, and Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.sytabex.musikpopsunda.Audio272234.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status with the broadcast so receivers can tell which failure happened,
	 * for example CANCELLED_LOADING versus ERROR_SAVING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. If the store reports that it was
	 * cancelled or failed, the status is left at LOADING and null is returned. Example: with
	 * maxAge 86400000 and a file saved 25 hours ago, age is 90000000, which is greater than
	 * maxAge, so the status becomes STALE. A maxAge of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not add
				// to the computed age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = currentTime - store.timestamp;
					// A stored playlist older than maxAge (or dated in the future) is not used
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Succeeds only with a non-null playlist, a non-empty filename and no IOException. Every other
	 * path, including an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled here, so a running save can finish writing while
		// a running load is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, after onStartCommand
	 * has already seen the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// If a CANCEL arrived during the load, the loaded result is thrown away and
					// the job is reported as CANCELLED_LOADING.
					if (! cancelled && (store == null || ! store.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (pl != null) {
							handleActionloadPlaylistLoaded(pl, filename);
						} else {
							// The status sent here already names the reason, for example STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING when the store failed without
							// an exception.
							Intent copyIntent = new Intent();
							copyIntent.setAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							copyIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
							copyIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(copyIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// The static field is read once, so a setPlaylist call made meanwhile cannot
				// change the playlist partway through the expansion.
				Playlist pl = playlist;
				if (pl != null) {
					String playlistId = pl.id;
					int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so saving can still be requested, and
					// savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							saveAfterExpanding = true;
						}
					}
					Playlist expanded = null;
					// This snapshot makes the branch at the end take the same decision as the
					// check before the start, even if a CANCEL arrives in between.
					boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = pl.description;
								expander.category = pl.category;
								expander.author = pl.author;
								expander.image = pl.image;

								expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked in order: cancelled before the start, cancelled during the
					// expansion, success, then any other failure, such as missing resources or a
					// null build result.
					if (cancelledBeforeStart) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						handleActionexpandPlaylistExpanded(expanded);
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds at this moment, which may be null and
				// then gives ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handle loaded playlist. 
	 *
	 * Send a broadcast with action "com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_LOADED",
	 * containing filename (String).
	 *
	 * pl = loaded playlist
	 * filename = file this was loaded from
	 */

	private void handleActionloadPlaylistLoaded(Playlist pl, String filename) {
		// setPlaylist runs before the broadcast, so a receiver that calls getPlaylist gets the
		// newly loaded playlist.
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setPlaylist(pl);
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * Handle expanded playlist. 
	 *
	 * Send a broadcast with action "com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	 * containing playlistId (String).
	 *
	 * pl = expanded playlist
	 */

	private void handleActionexpandPlaylistExpanded(Playlist pl) {
		// As with loading, the static playlist is replaced before receivers are told, and the
		// broadcast carries only its id.
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setPlaylist(pl);
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job that is
	 * already running. The CANCEL intent is still passed to super and queued, and it then does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels the store and the expander again if
				// they are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}
}
