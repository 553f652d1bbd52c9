/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts that carry the filename, the playlist id or the
 * status name. The current playlist lives in a static field shared with callers: a successful load
 * or expansion replaces it before its broadcast goes out, and save writes whatever it holds. The
 * status is mirrored into private SharedPreferences so other components can poll it through the
 * static helpers. Cancellation arrives through onStartCommand on the main thread and reaches the
 * running job only through the volatile flag, the store state and the expander.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272217_PlaylistManager extends IntentService {

	// Constants
	private static final String PREFERENCES_NAME = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager";

	// Actions
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.ERROR";

	// Intent "extras"
	public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// "Static" data members
	private static Playlist currentPlaylist = null;

	// Instance data members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later LOAD and EXPAND handled by this
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio272217_PlaylistManager() {
		super("Audio272217_PlaylistManager");
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus state = getStatus(wrapper);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, matching an expansion that can end in a save
	 * when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus state = getStatus(wrapper);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted name, so it reflects the last setStatus made by any instance; with no
	 * stored entry it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String stateName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stateName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the caller goes on to send
	 * its broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the store loads and is fresh enough; otherwise null, with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the store reports cancelled
	 * or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;

					// && binds tighter than ||. With the default limit of 86,400,000 ms, a
					// timestamp 10 h old gives age 36,000,000 and is FRESH, while 30 h gives
					// 108,000,000 and is STALE. A limit of 0 or less accepts any age, and a future
					// timestamp gives a negative age, which is stale under a limit.
					if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
						playlist = storage.toPlaylist(this);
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
	 * error starts true and is cleared only after the SAVED broadcast, so a null playlist, a null
	 * or empty filename or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the store in the field lets a cancel or onDestroy reach the save in
			// progress.
			storage = new Playlist.PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcast);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the current status name, so callers set the status first; a null filename or id is
	 * simply left out.
	 */
	private void broadcastError(String externalFilename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (externalFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, externalFilename);
		}

		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a job still running
	 * in onHandleIntent; the CANCEL intent itself is still queued and ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (storage != null) {
				storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stopping leads to onDestroy, which cancels any store or expander still pending or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is not marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isRunning() || storage.isPending()) {
				storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling queued intents one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit of 86,400,000 ms is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked through the service flag, the store state and an
					// expander possibly left from an earlier EXPAND in this instance.
					boolean cancel = false;
					if (cancelled) {
						cancel = true;
					} else if (storage != null && storage.isCancelled()) {
						cancel = true;
					} else if (expander != null && expander.isCancelled()) {
						cancel = true;
					}

					// If the playlist is not loaded, NOT_LOADED carries STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the store failed without throwing.
					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist; its id, title, description, author, image
				// and category carry over into the result.
				Playlist template = currentPlaylist;
				if (template != null) {
					String id = template.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean save = false;
					// Only an empty filename disables saving; a null filename still passes, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancellation seen before expanding is reported once here, and the branch
					// below skips reporting it again.
					boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								// The four arrays are passed to expand in the same order and are
								// read as parallel lists.
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);

								expander.description = template.description;
								expander.author = template.author;
								expander.image = template.image;
								expander.category = template.category;

								playlist = expander.expand(files, titles, descriptions,
									track_types).build();
							}
						}
					}

					boolean cancel = false;
					// A cancel that arrives during expansion shows up only through the expander's
					// state.
					if (expander != null && expander.isCancelled()) {
						cancel = true;
					}

					if (cancelledEarly) {
						// The cancellation has already been reported above.
					} else if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						// When a save follows, the status moves on to SAVING and then SAVED or
						// ERROR_SAVING, so a poller may never see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcast);
						}

						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Without a current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

}
