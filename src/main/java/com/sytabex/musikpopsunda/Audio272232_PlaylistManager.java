/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome by broadcast. It tracks progress in a status field, and each change is also
 * written to shared preferences so the static helpers can query it from any context. The static
 * currentPlaylist is the hand-off point between steps: a load fills it, an expand reads and
 * replaces it, and a save writes it to a file. Expand and save therefore need an earlier load or
 * setPlaylist. Cancel requests are caught in onStartCommand on the main thread, so they can reach
 * a store or expander that is busy on the worker thread.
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

public class Audio272232_PlaylistManager extends IntentService {
	
	// requests to go to us
	public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.SAVE";
	// attribs for above requests
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	// informative broadcasts we send
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives any single service instance and is shared with
	 * getPlaylist/setPlaylist callers. This class replaces it only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request and never cleared in this class, so it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio272232_PlaylistManager() {
		super("Audio272232_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works while the service is stopped
	 * and shows the last status that was written. Returns UNKNOWN when no STATUS key exists. A
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272232.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", "UNKNOWN");
			result = PlaylistStatus.valueOf(name);
		}
		
		return result;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value. The field copy is what broadcastError puts in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272232.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is writing a save is not flagged, so a save in progress is not marked
		// cancelled. A running or pending load store is flagged.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		// do after cancelling, i.e. this really is last
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			handleActionLoad(intent);
		} else if (ACTION_EXPAND.equals(action)) {
			handleActionExpand(intent);
		} else if (ACTION_SAVE.equals(action)) {
			handleActionSave(intent);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so the flags reach work already running on the
			// worker thread. stopSelf then ends the service, and onDestroy repeats the cancels for
			// whatever is still running or pending.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, so cancel intents are also
		// delivered there, where they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the age. Example: with maxAge 86400000 and a timestamp 25 hours old, age is
				// 90000000, which exceeds maxAge. The status becomes STALE and null is returned.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed store leaves the status at LOADING and returns null.
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// A maxAge of zero or less turns off expiry. A timestamp in the future gives a
					// negative age, which counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				// Returning here keeps the success path out of the error reporting below, which is
				// reached only on invalid input or IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reports the current status field, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	private void handleActionLoad(Intent intent) {
		// LOADING is set before anything else, so isLoadingOrExpanding returns true for the whole
		// load. The default maxAge of 86400000 ms is 24 hours.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		if (filename != null && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A store cancelled while loading is reported as a cancelled load.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked first, so a playlist loaded just before a cancel is
			// discarded and currentPlaylist is left unchanged.
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
			} else {
				// The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
				// the store reported failure.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}
	
	private void handleActionExpand(Intent intent) {
		// Expands the current playlist using four string-array resources whose ids come from the
		// extras. A missing id defaults to 0.
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist raw = currentPlaylist;
		Playlist playlist = null;
		String playlistId = null;
		if (raw != null) {
			playlistId = raw.id;
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// Only a non-empty filename lets the save flag count. A null filename also passes this
			// check, and savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// The cancel flag is checked before any resources are read, so a cancel that arrives
			// first costs nothing.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, raw.id);
				return;
			} else if (raw != null) {
				Resources res = getResources();
				if (res != null) {
					// The id and title go to the constructor. The remaining metadata is copied
					// from raw before expand runs.
					expander = new Playlist.PlaylistExpander(raw.id, raw.title);
					if (expander != null) {
						final String[] files = res.getStringArray(files_res_id);
						final String[] titles = res.getStringArray(titles_res_id);
						final String[] descriptions = res.getStringArray(descriptions_res_id);
						final String[] trackTypes = res.getStringArray(track_types_res_id);
						expander.author = raw.author;
						expander.category = raw.category;
						expander.image = raw.image;
						expander.description = raw.description;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Catches a cancel that arrived while expand was running. The partial result is
			// dropped and currentPlaylist is kept.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, raw.id);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sendBroadcast, so receivers that call getPlaylist see the
					// expanded playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}	else {
			// There is no current playlist to expand. playlistId is still null, so the error
			// broadcast carries only the status.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	
	private void handleActionSave(Intent intent) {
		// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	}

}
