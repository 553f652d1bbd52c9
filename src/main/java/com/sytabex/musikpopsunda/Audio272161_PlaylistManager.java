package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist} data. Start the service with an {@link Intent}
 * specifying one of the <b>LOAD</b>, <b>EXPAND</b>, <b>SAVE</b> or
 * <b>CANCEL</b> actions defined by this class, and optional extras
 * specifying how the service should behave.
 * <p>
 * Upon successful completion or failure of an operation, the nature
 * of which is defined by the action specified in the <b>Intent</b>
 * that starts this service, a broadcast message is sent to inform
 * any interested listeners. The broadcast applications can listen
 * for is as follows:
 *
 * <table border="0">
 * <tr>
 * <th align="left">When this happens:</th>
 * <th align="left">The app listens for this broadcast action:</th>
 * <th align="left">To receive this data:</th>
 * <th align="left">As an:</th>
 * </tr>
 * <tr>
 * <td>Loading succeeds.</td>
 * <td>{@link #ACTION_PLAYLIST_LOADED}</td>
 * <td>PlaylistManager.extra.FILENAME</td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td>An expansion succeeds.</td>
 * <td>{@link #ACTION_PLAYLIST_EXPANDED}</td>
 * <td>PlaylistManager.extra.PLAYLIST_ID</td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td>A save succeeds.</td>
 * <td>{@link #ACTION_PLAYLIST_SAVED}</td>
 * <td>PlaylistManager.extra.FILENAME</td>
 * <td>String</td>
 * </tr>
 * </table>
 */

public class Audio272161_PlaylistManager extends IntentService {
	/**
	 * Status is kept in shared preferences under this name so the static getters can read it from
	 * any context, even with no running service instance.
	 */
	private static final String PREFS_NAME = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager";

	private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.sytabex.musikpopsunda.Audio272161.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the current playlist outlives each service instance and is visible to
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/** Constructor needed to use this class as a service. */
	public Audio272161_PlaylistManager() {
		super("Audio272161_PlaylistManager");
	}

	/** Returns the current {@link Playlist} or null if there is no current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Loads a playlist from a file on disk.
	 *
	 * @param filename The filename including path.
	 * @param maxAgeInMilliSecs The maximum number of milliseconds old
	 * the playlist is allowed to be. Will return null if too old.
	 * Zero or less means no limit.
	 * @return The loaded playlist, or null on failure or stale file.
	 */
	private Playlist loadPlaylist( final String filename,
			final long maxAgeInMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// Example: timestamp 1000 ms before now with the one-day default gives age 1000,
				// which is fresh.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load without an exception leaves the status as the caller
				// set it and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// With a limit set, a timestamp later than now gives a negative age and counts
					// as stale.
					if ((maxAgeInMilliSecs <= 0)
							|| ((age >= 0) && (age <= maxAgeInMilliSecs))) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException fnfe) {
				/*
				 * A FileNotFoundException is not unexpected during a load,
				 * so do not stack trace, just set status to not found.
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Returns the status of playlist processing. */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				// The stored string must match a PlaylistStatus constant name, or valueOf throws;
				// renaming a constant breaks reading a previously saved status.
				s = PlaylistStatus.valueOf(p.getString("STATUS", s.name()));
			}
		}
		return s;
	}

	/** Sets the current playlist.
	 * @param playlist The playlist to make current. May be null.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves a playlist to an external file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file including path.
	 */
	private void savePlaylist( final Playlist playlist, final String filename) {
		boolean error = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Audio272161_PlaylistManager.ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio272161_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
				catch (final IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reports the status field, so the status must be set before this call.
			broadcastError(filename, null);
		}
	}

	/** Sets the status of the manager class. */
	private void setStatus(final PlaylistStatus s) {
		// The field feeds the broadcasts and the preference feeds the static queries. commit
		// writes synchronously, so getStatus sees the new value once this returns.
		status = s;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/** Broadcasts an error to listeners.
	 * @param filename The filename being loaded or saved. Pass null
	 * if not applicable to operation.
	 * @param playlistId The current playlist ID being operated on.
	 * Pass null if not applicable.
	 */
	private void broadcastError( final String filename,
			final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio272161_PlaylistManager.ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio272161_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Audio272161_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Audio272161_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/** Returns true if currently expanding a playlist. */
	static boolean isExpanding(final ContextWrapper ctx) {
		// EXPANDING also counts as loading and as saving in the two checks below.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/** Returns true if a playlist is currently being loaded
	 * or expanded. */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return ((s == PlaylistStatus.LOADING)
				|| (s == PlaylistStatus.EXPANDING));
	}

	/** Returns true if a playlist is currently being
	 * saved or expanded. */
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return ((s == PlaylistStatus.SAVING)
				|| (s == PlaylistStatus.EXPANDING));
	}

	/** Called by the system on component creation. */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Called by the system on component destruction. */
	@Override
	public void onDestroy() {
		// A save in progress is left unmarked; only load or expand work is flagged cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending()
						|| playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()
					|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day. Zero or less turns the age check off.
				final long maxage =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						/* default 86400000 milliseconds = 1 day */
						86400000L);
				// A missing or empty filename fails before any file access.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxage);
				// Cancellation is checked first, so a playlist loaded before the cancel arrived
				// never becomes current.
				if (cancelled
						|| ((playlistFile != null)
							&& (playlistFile.isCancelled()))
						|| ((expander != null)
							&& (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					if (loaded != null) {
						Intent i = new Intent();
						i.setAction(Audio272161_PlaylistManager.ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						i.putExtra(Audio272161_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
				else {
					/*
					 * Unable to load.
					 */
					Intent i = new Intent();
					// The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the file reported failure without an exception.
					i.setAction(Audio272161_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio272161_PlaylistManager.EXTRA_STATUS, status.name());
					i.putExtra(Audio272161_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/*
				 * Copy the playlist reference so a concurrent change
				 * of the current playlist does not affect this run.
				 */
				Playlist copiedPlaylist = currentPlaylist;
				if (copiedPlaylist != null) {
					Playlist exParms = copiedPlaylist;
					// Each of the four ids must name a string-array resource; a missing extra
					// yields 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpand =
						((!"".equals(filename))
						&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false)));

					/*
					 * Expand the playlist.
					 */
					Playlist expanded = null;
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exParms.id);
						return;
					} else if (exParms != null) {
						Resources r = getResources();
						if (r != null) {
							expander =
								new Playlist.PlaylistExpander(exParms.id,
									exParms.title);
							if (expander != null) {
								String[] fileNames = r.getStringArray(files_res_id);
								String[] titles = r.getStringArray(titles_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] trackTypes = r.getStringArray(track_types_res_id);
								expander.description = exParms.description;
								expander.category = exParms.category;
								expander.author = exParms.author;
								expander.image = exParms.image;
								Playlist.PlaylistExpander.PlaylistWorker ex = expander.expand(fileNames, titles, descriptions, trackTypes);
								expanded = ex.build();
							}
						}
					}
					// Cancellation takes priority over a successfully built playlist, which is
					// then discarded.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, exParms.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(Audio272161_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful expansion.
							currentPlaylist = expanded;
							i.putExtra(Audio272161_PlaylistManager.EXTRA_PLAYLIST_ID,
								expanded.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so listeners get that
						// broadcast before SAVED or an error.
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, exParms.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. With no current playlist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				/*
				 * Copy the playlist reference so a concurrent change
				 * of the current playlist does not affect this run.
				 */
				Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Nothing to do here; cancelling is handled
				 * in onStartCommand().
				 */
			}
		}
	}

	/** Called by the system for every start request.
	 * Overridden to act on a cancel intent right away
	 * instead of queueing it behind running work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio272161_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker, so
				// the volatile flags are how the running job sees the cancel.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
