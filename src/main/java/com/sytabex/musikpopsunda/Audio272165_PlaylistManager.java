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
 * <p>Loads, expands and saves Playlist instances, while broadcasting events.</p>
 */
public class Audio272165_PlaylistManager extends IntentService {

	// Store currently loading or saving a playlist.
	private volatile Playlist.PlaylistStore playlistFile;
	
	// Object currently being expanded.
	private volatile Playlist.PlaylistExpander expander;

	// Latest status of the service. Stored in shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// User has sent a cancel intent to the service.
	//  Don't bother completing tasks once this is true.
	private volatile boolean cancelled;

	/**
	 * The service's one and only Playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * <p>Gets the most recent playlist loaded or edited by the service.</p>
	 * @return  Playlist instance, null if loading or editing a playlist has not yet been attempted.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String PREFERENCES = "example.musikpopsunda.Audio272165.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * <p>Gets the service's most recently reported status.</p>
	 * @param fromContext  Needed for getting preferences.
	 * @return  PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper fromContext) {
		// The service's status is saved in shared preferences.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same private file that setStatus() writes. The value outlives the service
		// instance, so this returns the last status written even after the service has stopped.
		SharedPreferences globalPreferences = fromContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (globalPreferences != null && globalPreferences.contains(KEY_STATUS)) {
			// A status has been saved before.
			String syntheticName = globalPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(syntheticName);
		}
		return result;
	}
	
	/**
	 * <p>Places a playlist in memory <strong>without</strong> saving it.</p>
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String LOAD_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.LOAD";

	private static final String SAVE_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.SAVE";
	
	private static final String CANCEL_ACTION = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.CANCEL";
	
	private static final String EXPAND_PLAYLIST_ACTION = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.EXPAND";

	/**
	 * <p>Sent to acknowledge that a playlist has been saved in whole to a file.</p>
	 * <p>Includes the extra field, EXTRA_FILENAME.</p>
	 */
	static final String PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * <p>Sent when the service could not load a playlist.</p>
	 * <p>Includes the extra fields, EXTRA_FILENAME and EXTRA_STATUS.</p>
	 */
	static final String PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * <p>Sent when loading, expanding or saving failed or was cancelled.</p>
	 * <p>Includes the extra field EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.</p>
	 */
	static final String PLAYLIST_ERROR = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.ERROR";
	/**
	 * <p>Sent to acknowledge that a playlist has been loaded in whole into memory, but not necessarily saved to file yet.</p>
	 * <p>Includes the extra field, EXTRA_FILENAME.</p>
	 */
	static final String PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * <p>Sent to acknowledge that a playlist has had new arrays added to it.</p>
	 * <p>Includes the extra field, EXTRA_PLAYLIST_ID.</p>
	 */
	static final String PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Audio272165_PlaylistManager() {
		super("Audio272165_PlaylistManager");
	}

	/**
	 * maxAgeSecs is compared with a difference of System.currentTimeMillis() values, so it is in
	 * milliseconds. The default of 86400000 means a header stamped 25 hours ago is STALE. Zero or
	 * less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeSecs) {
		Playlist result = null;
		// Kept in a field so onStartCommand() and onDestroy() can mark it CANCELLED from the main
		// thread while this read runs.
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {		
			try {
				// Only a playlist younger than the maximum age is read.
				long systemTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed header sets no status here and returns null, so the status
				// stays LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = systemTime - playlistFile.timestamp;
					// A timestamp later than now (negative age) also counts as STALE, unless the
					// check is disabled.
					if (maxAgeSecs > 0 && (age < 0 || age > maxAgeSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;

	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast, as does an IOException from write().
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			// This 'if' should never happen!!
			if (playlistFile == null) return;
			try {		
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent completionBroadcast = new Intent();
				completionBroadcast.setAction(PLAYLIST_SAVED);
				completionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				completionBroadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(completionBroadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows. Receivers calling getStatus() then see it.
	 */
	private void setStatus(PlaylistStatus status) {
		// Saved as a string so that getStatus() can read it from any context.
		this.status = status;
		SharedPreferences globalPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (globalPreferences != null) {
			SharedPreferences.Editor globalEditor = globalPreferences.edit();
			if (globalEditor != null) {
				globalEditor.putString(KEY_STATUS, status.name());
				globalEditor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus() first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent completionBroadcast = new Intent();
		completionBroadcast.setAction(PLAYLIST_ERROR);
		completionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		completionBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) completionBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) completionBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(completionBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio272165_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving.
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
		// A store that is saving is left running, so a write is not cut off. Reads, and stores in
		// any other status, are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;
	
		final String action = intent.getAction();
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename != null && !"".equals(filename)) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist read before a cancel is
				// discarded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent completionBroadcast = new Intent();
						completionBroadcast.setAction(PLAYLIST_LOADED);
						completionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist()
						// get the new playlist.
						currentPlaylist = loadedPlaylist;
						completionBroadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(completionBroadcast);
					}
				} else {
					Intent completionBroadcast = new Intent();
					completionBroadcast.setAction(PLAYLIST_NOT_LOADED);
					completionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					completionBroadcast.putExtra(EXTRA_STATUS, status.name());
					completionBroadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(completionBroadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot taken so that a setCurrentPlaylist() call during expansion does not change
			// what is expanded.
			final Playlist target = currentPlaylist;
			Playlist expandedPlaylist = null;
			String newPlaylistID = null;
			if (target != null) {
				newPlaylistID = target.id;
				// All four ids must be supplied. A missing extra leaves the id at 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					newPlaylistID = target.id;
					broadcastError(null, newPlaylistID);
					return;
				}
				else if (target != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(target.id, target.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] types = res.getStringArray(typesResId);
							expander.description = target.description;
							expander.category = target.category;
							expander.author = target.author;
							expander.image = target.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// Checked before the result, so an expansion cancelled midway is discarded and
				// currentPlaylist is unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent completionBroadcast = new Intent();
						completionBroadcast.setAction(PLAYLIST_EXPANDED);
						completionBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before PLAYLIST_EXPANDED is sent. Any PLAYLIST_SAVED or save error
						// comes only after it.
						currentPlaylist = expandedPlaylist;
						completionBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(completionBroadcast);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newPlaylistID);
			}
		} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in memory. A null current playlist ends in ERROR_SAVING.
			savePlaylist(Audio272165_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (CANCEL_ACTION.equals(action)) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread, while onHandleIntent() runs queued intents one
		// at a time on a worker thread. Cancelling here therefore reaches work already running,
		// and the queued CANCEL intent later does nothing. The cancelled flag is never cleared by
		// the code shown.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stop right away instead of queueing the cancel intent behind running work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
