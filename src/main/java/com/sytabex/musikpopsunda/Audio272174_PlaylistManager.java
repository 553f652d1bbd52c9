/*
 * Loads, expands and saves one playlist held in a static field, working through queued intents on
 * the IntentService worker thread and announcing each outcome with a broadcast. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. LOAD goes through loadPlaylist, which reads a PlaylistStore
 * and checks the file's age. EXPAND rebuilds the current playlist from four string-array resources
 * with a PlaylistExpander and can chain into savePlaylist. CANCEL is caught in onStartCommand,
 * which sets a flag and cancels the live store or expander so the worker reports cancellation.
 * Every status change goes through updateStatus, which writes the enum name to private preferences
 * that readStatus and its helpers parse back for other components.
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

public class Audio272174_PlaylistManager extends IntentService {

	// --------------------------------------------------------------------------------------------

	private static final class Constants {
		/** The name of the shared preferences file that stores the status. */
		static final String PREFS_FILE = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager";

		/**
		 * Key under which updateStatus stores the PlaylistStatus name; readStatus turns it back
		 * into the enum with valueOf.
		 */
		static final String PREFS_STATUS = "STATUS";

		/**
		 * File name extra read by LOAD, SAVE and EXPAND (for the optional save), and echoed back
		 * in the loaded, not-loaded, saved and error broadcasts.
		 */
		static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";

		/** Maximum age of a playlist file, in milli-seconds. */
		static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";

		/** The arrays of resource IDs to expand with */
		static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";

		/**
		 * Resource ID extras default to 0 when absent and are passed straight to getStringArray.
		 */
		static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";

		static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		/** Whether to automatically save after expanding */
		static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/**
		 * Rebuilds the current playlist from resource arrays; it ends in ERROR_EXPANDING if no
		 * playlist is current yet.
		 */
		static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.EXPAND";

		static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.LOAD";

		static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.SAVE";

		/**
		 * Handled only in onStartCommand; the queued copy reaches onHandleIntent and matches no
		 * work there.
		 */
		static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.CANCEL";

		static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

		static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_LOADED";

		/**
		 * Sent when loading finished uncancelled but produced no playlist; it carries the status
		 * loadPlaylist left behind.
		 */
		static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_SAVED";

		/**
		 * Error broadcast carrying the current status name, plus the file name or playlist ID when
		 * the caller has one.
		 */
		static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.ERROR";

		static final String BROADCAST_EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";

		static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";

	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	/** Contains the currently loaded playlist. */
	private static Playlist currentPlaylist = null;

	// --------------------------------------------------------------------------------------------

	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// --------------------------------------------------------------------------------------------

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Store of the most recent load or save, kept in a volatile field so onStartCommand and
	 * onDestroy can mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore fileStore;

	// --------------------------------------------------------------------------------------------

	private volatile boolean cancelled;

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	public Audio272174_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audio272174_PlaylistManager");
	}

	// --------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		// Static, so the playlist is shared by every instance and outlives a destroyed service.
		return currentPlaylist;
	}

	// --------------------------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// --------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences or the key are missing.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				Audio272174_PlaylistManager.Constants.PREFS_FILE,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences
					.contains(Audio272174_PlaylistManager.Constants.PREFS_STATUS)) {
				// valueOf needs an exact constant name; updateStatus always writes one via name().
				status = PlaylistStatus
						.valueOf(preferences
								.getString(
										Audio272174_PlaylistManager.Constants.PREFS_STATUS,
										PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// --------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// --------------------------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		// True while a load or an expansion is in progress, as last recorded by updateStatus.
		return (playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	// --------------------------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {

		// A store that is still saving is left alone so the write can finish; otherwise a pending
		// or running store is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null)
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		// Stops an expansion still in flight when the service is torn down.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				// -----------------------------------------------------------------------
				// LOAD A PLAYLIST FROM FILE

				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(Constants.EXTRA_FILENAME);
				// Defaults to 24 h, i.e. 24 * 60 * 60 * 1000 = 86,400,000 ms, when the extra is
				// absent.
				final long MaxAgeInMillisIdsecs = intent.getLongExtra(
						Constants.EXTRA_MAX_AGE_MILLISECS,
						(long) 24 * 60 * 60 * 1000);

				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, MaxAgeInMillisIdsecs);

					// The result counts only if no cancel flag was set and neither the store nor
					// an expander from an earlier intent reports cancelled.
					if (!cancelled
							&& ((fileStore == null) || !fileStore.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								final Intent notification = new Intent();
								notification
										.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
								notification
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers already see the new playlist.
								currentPlaylist = loaded;
								notification
										.putExtra(Constants.EXTRA_FILENAME,
												filename);
								sendBroadcast(notification);
							}
						} else {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store reported failure.
							final Intent notification = new Intent();
							notification
									.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(Constants.BROADCAST_EXTRA_STATUS,
									status.name());
							notification.putExtra(Constants.EXTRA_FILENAME,
									filename);
							sendBroadcast(notification);
						}
					} else {
						// A cancellation arriving during the load is reported as an error
						// broadcast with CANCELLED_LOADING.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Constants.ACTION_EXPAND.equals(action)) {
				// -----------------------------------------------------------------------
				// EXPAND THE CURRENT PLAYLIST FROM RESOURCE ARRAYS

				updateStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;
				// Local snapshot of the static field, so a concurrent setCurrentPlaylist does not
				// change the source mid-expansion.
				final Playlist codePlaylist = currentPlaylist;
				if (codePlaylist != null) {
					final String codePlaylistsId = codePlaylist.id;

					final int filesResId = intent.getIntExtra(
							Constants.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Constants.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Constants.EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(Constants.EXTRA_FILENAME);
					// Saving is enabled only for a non-empty name; a null name still passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before any work starts; the early return skips the final status
					// evaluation below.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, codePlaylist.id);
						return;
					} else if ((codePlaylist != null)) {
						expanded = null;

						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL handled on the main thread can reach
							// this expander.
							expander = new Playlist.PlaylistExpander(codePlaylist.id,
									codePlaylist.title);
							if (expander != null) {

								final String files[] = resources
										.getStringArray(filesResId);
								final String titles[] = resources
										.getStringArray(titlesResId);
								final String descriptions[] = resources
										.getStringArray(descriptionsResId);
								final String trackTypes[] = resources
										.getStringArray(trackTypesResId);

								// Local copy of the volatile field, so every line below works on
								// the same expander.
								final Playlist.PlaylistExpander current = expander;
								current.author = codePlaylist.author;
								current.category = codePlaylist.category;
								current.description = codePlaylist.description;
								current.source = codePlaylist.source;

								// Metadata copied above is carried into the rebuilt playlist;
								// build() yields the replacement playlist.
								expanded = current.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand wins even if build returned a playlist, so a
					// cancelled result is never published.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, codePlaylistsId);
					} else {
						if (expanded == null) {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, codePlaylistsId);
						} else {
							updateStatus(PlaylistStatus.EXPANDED);

							if (expanded != null) {
								final Intent notification = new Intent();
								notification
										.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
								notification
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the static playlist only on success; on failure or
								// cancel the original stays current.
								currentPlaylist = expanded;
								notification.putExtra(
										Constants.BROADCAST_EXTRA_PLAYLIST_ID,
										expanded.id);
								sendBroadcast(notification);
							}

							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first
							// and then SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								if (expanded != null) {
									savePlaylist(expanded, filename);
								}
							}
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (Constants.ACTION_SAVE.equals(action)) {
				// -----------------------------------------------------------------------
				// SAVE THE CURRENT PLAYLIST

				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(Constants.EXTRA_FILENAME);
				// savePlaylist itself rejects a null current playlist or a missing file name.
				savePlaylist(currentPlaylist, filename);
			} else if (Constants.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the work the worker is already doing.
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_CANCEL.equals(action)) {
				// The flag is never reset on this instance, so later LOAD and EXPAND intents it
				// handles also end as cancelled.
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stops the service; onDestroy then cancels any store or expander still pending or
				// running.
				stopSelf();
			}
		}

		// The super call still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long MaxAgeInMillisIdsecs) {
		Playlist playlist = null;

		// A fresh store per load, kept in the field so cancellation can reach it.
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null) {
			try {
				// Captured before loading, so the time spent reading does not add to the file's
				// age.
				final long now = System.currentTimeMillis();

				fileStore.load(this, filename);

				// A cancelled or failed load returns null without changing the status here.
				if (!fileStore.isCancelled()) {
					if (fileStore.isFailed()) {
						// nothing to load
					} else {
						final long age = now - fileStore.timestamp;

						// A limit of 0 or less disables the check; with 86,400,000 a file saved
						// 90,000,000 ms ago is STALE, and so is one with a future timestamp
						// (negative age).
						if ((MaxAgeInMillisIdsecs > 0)
								&& ((age < 0) || (age > MaxAgeInMillisIdsecs))) {
							updateStatus(PlaylistStatus.STALE);
						} else {
							// Only a fresh file is turned into a Playlist; a stale one returns
							// null.
							playlist = fileStore.toPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException x) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// --------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty name, fails right away with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Wraps the playlist to be written and replaces any earlier store in the field.
		fileStore = new Playlist.PlaylistStore(playlist);
		if (fileStore != null) {
			try {
				fileStore.save(this, filename);
				// SAVED is recorded only after save returns without throwing.
				updateStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException x) {
				x.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	private void updateStatus(PlaylistStatus newStatus) {
		// The in-memory status feeds the broadcasts; the preferences copy feeds readStatus.
		status = newStatus;

		final SharedPreferences preferences = getSharedPreferences(
				Constants.PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Constants.PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is on disk before the next step.
				editor.commit();
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Constants.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status in effect at the moment of the call, so callers set it first.
		broadcast.putExtra(Constants.BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Constants.BROADCAST_EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(broadcast);
	}

}
