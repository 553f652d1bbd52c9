/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. Every step records a PlaylistStatus
 * both in the volatile status field and in shared preferences, so other components can poll it
 * through the static getStatus, isLoading, isSaving and isExpanding helpers. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which the save and expand actions read back, so
 * a load or an explicit setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread and flag the running store or expander, which the worker
 * checks once that work returns.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272214_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which setStatus stores the status enum name; getStatus reads
	 * back the same pair.
	 */
	public static final String PREFS_NAME = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	static final String ACTION_LOAD_PLAYLIST = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.LOAD";
	static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	static final String ACTION_SAVE_PLAYLIST = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL_LOADING = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND_PLAYLIST = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.EXPAND";
	static final String ACTION_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; loader holds the store of the most recent load or save.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * Shared by every instance in the process; receivers of the loaded and expanded broadcasts
	 * read the playlist from here, since the intents carry only a filename or id.
	 */
	private static Playlist currentPlaylist = null;

	public Audio272214_PlaylistManager() {
		super("Audio272214_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored value must be the name of a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences mPrefs = cw.getSharedPreferences(Audio272214_PlaylistManager.PREFS_NAME, 0);
		String status = "";
		if (mPrefs != null && mPrefs.contains(PREFS_STATUS)) {status = mPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()); result = PlaylistStatus.valueOf(status);}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = Audio272214_PlaylistManager.getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus status = Audio272214_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return Audio272214_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// blocking the worker; the intent still goes to super and is later ignored in
		// onHandleIntent.
		if ((intent != null) && Audio272214_PlaylistManager.ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping leads to onDestroy, which also cancels any store or expander still pending
			// or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio272214_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio272214_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxPlaylistAge = intent.getLongExtra(Audio272214_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist came back.
					final boolean cancel = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());

					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out so receivers
							// calling getCurrentPlaylist see the new one.
							Audio272214_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the store reported failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audio272214_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist;
				// Saves whatever playlist was last loaded, expanded or set; with none,
				// savePlaylist reports ERROR_SAVING.
				playlist = Audio272214_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio272214_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio272214_PlaylistManager.ACTION_CANCEL_LOADING.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (Audio272214_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = Audio272214_PlaylistManager.getCurrentPlaylist();

				if (oldPlaylist != null) {
					final String currentPlaylistId = oldPlaylist.id;
					// All four resource ids must be supplied, since the default 0 names no
					// resource and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio272214_PlaylistManager.EXTRA_FILENAME);
					// Saving is requested only when the flag is true and the filename is not
					// empty; savePlaylist still rejects a null name.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio272214_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Only a cancel that arrived before expansion starts is seen here; one during
					// expansion reaches the expander and is checked after expand returns.
					final boolean cancel = cancelled;

					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// The expander starts from the old playlist's id and title plus the
							// metadata copied below, then builds a new playlist from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;
								expander.author = oldPlaylist.author;
								expander.image = oldPlaylist.image;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the old playlist before the broadcast, as after a load.
							Audio272214_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so the file write is not cut off; a pending or
		// running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a component calling getStatus after any broadcast from this
	 * service reads the value set before it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences mPrefs = getSharedPreferences(Audio272214_PlaylistManager.PREFS_NAME, 0);

		if (mPrefs != null) {
			final SharedPreferences.Editor prefsEditor = mPrefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(Audio272214_PlaylistManager.PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status.
				if (loader.isCancelled() || loader.isFailed()) {
				} else {
					// Example: with the default one-day limit, a playlist stamped 90,000,000 ms
					// ago exceeds 86,400,000 ms and is STALE; a timestamp after now gives a
					// negative age and is STALE too. A maxPlaylistAge of 0 or less turns the check
					// off.
					final long age = now - loader.timestamp;

					if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replaces loader with a store wrapping the playlist, so onDestroy acts on the save; success
	 * sets SAVED and broadcasts, while a null playlist, a null or empty filename or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio272214_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio272214_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio272214_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio272214_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(Audio272214_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(Audio272214_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}
