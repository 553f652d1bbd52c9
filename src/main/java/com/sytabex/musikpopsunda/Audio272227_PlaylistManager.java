/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks a path by intent action:
 * loadPlaylist, the expand branch or savePlaylist. Results land in the static currentPlaylist,
 * which callers read through getPlaylist. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding queries can be
 * answered from any ContextWrapper. Cancel requests are caught in onStartCommand, which runs
 * before the request is queued, and set volatile flags that the worker checks.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272227_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.action.LOAD"; // Defines a custom Intent action
	public static final String PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Defines a broadcast action
	public static final String PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Defines a broadcast action
	public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.action.EXPAND"; // Defines a custom Intent action
	public static final String PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Defines a broadcast action
	public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.action.SAVE"; // Defines a custom Intent action
	public static final String PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Defines a broadcast action
	public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.action.CANCEL"; // Defines a custom Intent action
	public static final String ERROR = "com.sytabex.musikpopsunda.Audio272227.PlaylistManager.broadcast.ERROR"; // Defines a broadcast action

	/**
	 * These keys serve both as extras on incoming requests and as extras on outgoing broadcasts;
	 * BROADCAST_FILENAME names the file for load and save requests and is echoed back on the
	 * results.
	 */
	public static final String BROADCAST_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS"; // Defines the key for the status "extra" in an Intent
	public static final String BROADCAST_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"; // Defines the key for the filename
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID"; // Defines the key for the playlist id
	public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID"; // Defines the key for the files resource id
	public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID"; // Defines the key for the titles resource id
	public static final String EXTRA_DESCS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Defines the key for the descriptions resource id
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Defines the key for the track types resource id
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Defines the key for the save-after-expanding flag "extra" in an Intent
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Defines the key for the max age of a playlist

	/**
	 * Shared by the service and its callers through getPlaylist and setPlaylist; inside the
	 * service it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by the worker. cancelled is not cleared anywhere in this class, so once it is set, later
	 * load and expand requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio272227_PlaylistManager() {
		super("Audio272227_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return Audio272227_PlaylistManager.currentPlaylist;
	}

	/**
	 * Internal utility method for loading a playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// now is taken before load, so age is measured from when reading began. The result is null
		// with the status left as the caller set it when the store reports failure or
		// cancellation, NOT_FOUND for a missing file, and ERROR_LOADING for other I/O errors.
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
				} else {
					long age = now - loader.timestamp;
					// A maxAgeMs of zero or less disables the age check. Example: with maxAgeMs
					// 86400000 and a timestamp 3600000 before now, age is 3600000, giving FRESH; a
					// timestamp after now gives a negative age, STALE and a null playlist.
					if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						playlist = loader.toPlaylist(this);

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

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the status that setStatus stored, so it reflects the latest step recorded by the
		// service; UNKNOWN if nothing has been stored yet.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272227.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		Audio272227_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @param playlist the playlist to save
	 * @param filename the filename to use for saving the playlist
	 * Saves the playlist to disk
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;

		// A missing playlist or a null or empty filename fails before any store is created:
		// ERROR_SAVING, then an ERROR broadcast that carries the filename only if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The store is kept in the loader field so onDestroy can see it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(BROADCAST_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}
			}
		}
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272227.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", s.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held at call time, so every caller sets the failure status before
		// calling this; the filename and id extras are added only when non-null.
		broadcastIntent.putExtra(BROADCAST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(BROADCAST_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here; isSaving below treats it as saving too.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. Otherwise a running or pending store is marked
		// CANCELLED, and a running or pending expander is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		Resources resources;
		int filesResId, titlesResId, descsResId, trackTypesResId;
		String[] files, titles, descs, trackTypes;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(BROADCAST_FILENAME);
				// Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation wins over any result and is reported as ERROR with
					// CANCELLED_LOADING. It can come from onStartCommand, from the store, or from
					// an expander left over from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Load up a new result Intent
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								broadcastIntent.putExtra(BROADCAST_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status on this broadcast gives the reason: STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING when the store reported failure
							// without throwing.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(BROADCAST_STATUS, status.name());
							broadcastIntent.putExtra(BROADCAST_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever playlist currentPlaylist holds, such as one set by an earlier
				// load; with none, ERROR_EXPANDING is broadcast with no id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Get a pointer to the resources for looking up the arrays
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(BROADCAST_FILENAME);
					// An empty filename turns saving off. A null filename leaves the choice to the
					// flag, and savePlaylist then rejects the null name with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// The expander carries over the source's id, title, description,
							// source, category and image. It then builds a new playlist from four
							// parallel string-array resources whose ids default to 0 when the
							// extras are absent.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descs = resources.getStringArray(descsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = sourcePlaylist.description;
								expander.source = sourcePlaylist.source;
								expander.category = sourcePlaylist.category;
								expander.image = sourcePlaylist.image;

								playlist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// onStartCommand or onDestroy may cancel the expander during expand; in that
					// case any playlist it built is dropped.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers then
						// get a further PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(BROADCAST_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the flags while
		// the worker is still busy with an earlier request. The cancel intent is still passed to
		// super and later ignored by onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, and onDestroy then cancels whatever store or expander
				// is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
