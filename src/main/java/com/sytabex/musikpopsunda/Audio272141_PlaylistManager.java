/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and announces
 * each outcome as a broadcast. The loaded or expanded playlist is kept in a static field that
 * other classes read and set. Progress is stored both in a field and in shared preferences under
 * "STATUS", so other components can ask about it without a service instance. CANCEL is handled
 * first in onStartCommand on the calling thread, which marks the running store or expander as
 * cancelled. EXPAND and SAVE work on the current playlist, so one must have been loaded or set
 * before them.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272141_PlaylistManager extends IntentService
{
	/**
	 * Prefix for actions, broadcasts and the preferences file name; extras use the separate
	 * EXTRA_POSTINT prefix.
	 */
	public static final String POSTINT = "com.sytabex.musikpopsunda.Audio272141.PlaylistManager";
	private static final String EXTRA_POSTINT = "com.sytabex.musikpopsunda.PlaylistManager";
	public static final String PREFERENCES = POSTINT;
	public static final String ACTION_LOAD = POSTINT + ".action.LOAD";
	public static final String ACTION_SAVE = POSTINT + ".action.SAVE";
	public static final String ACTION_EXPAND = POSTINT + ".action.EXPAND";
	public static final String ACTION_CANCEL = POSTINT + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			POSTINT + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			POSTINT + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			POSTINT + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			POSTINT + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			POSTINT + ".broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_POSTINT + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
			EXTRA_POSTINT + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_POSTINT + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_POSTINT + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_POSTINT + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_POSTINT + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_POSTINT + ".extra.SAVE_AFTER_EXPANDING";
	// The parameters required by LOAD.
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_POSTINT + ".extra.MAX_AGE_MILLISECS";
	// Extras used in the broadcast that indicates that a
	// playlist failed to load.
	public static final String EXTRA_STATUS =
			EXTRA_POSTINT + ".extra.STATUS";
	/**
	 * One day in millisecs. This is the default
	 * value used for EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	/**
	 * Static, so it outlives each service instance. It is replaced only by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand.
	 */
	private volatile boolean cancelled;
	
	// Methods accessed by other classes.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. A stored string that names no PlaylistStatus
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = null;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES, 0);
		if (sp == null || !sp.contains("STATUS")) {
			return PlaylistStatus.UNKNOWN;
		}
		String ps = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		playlistStatus = PlaylistStatus.valueOf(ps);
		return playlistStatus;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may be
		// followed by a save.
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = getStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio272141_PlaylistManager()
	{
		super("Audio272141_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The store is left alone during a save, so a save in progress is not marked cancelled
		// when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			// Either a playlist was not being saved,
			// or it finished saving when it was
			// destroyed.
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
	protected void onHandleIntent(Intent intent)
	{
		// Gets called on a worker thread.
		if (intent != null) {
			// onStartCommand sets the cancelled member variable
			// on a CANCEL request; this method examines that
			// variable and bails if necessary.
			final String action = intent.getAction();
			// The intent denotes whether the playlist is
			// getting loaded, expanded or saved.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				Intent reply = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty name gives ERROR_LOADING, and the error broadcast then has no
				// filename extra.
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// A cancel that arrived during the load counts even if the flag was not seen,
					// by checking the store's and expander's own state.
					boolean loadCancelled = cancelled;
					// Check cancelled here to avoid giving
					// the broadcast receiver rubbish.
					if (! loadCancelled) {
						// But also check that cancellation was not
						// implied.
						if (loader != null && loader.isCancelled()) {
							loadCancelled = true;
						} else if (expander != null && expander.isCancelled()) {
							loadCancelled = true;
						}
					}
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								reply.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(reply);
							}
						} else {
							reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the store failed without
							// throwing.
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(reply);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String[] fileNames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String playlistId = null;
				Playlist pl = null;
				Playlist temp = null;
				Intent reply = null;
				boolean saveAfterExpanding = false;
				String fileName = null;
				// The current playlist is the template. Without one, the result is ERROR_EXPANDING
				// with no filename or id extras.
				temp = currentPlaylist;
				if (temp != null) {
					playlistId = temp.id;
					// An absent resource extra gives id 0, which getStringArray cannot resolve, so
					// callers must supply all four.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still enables the save.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding =
						(! "".equals(fileName)
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false));
					// Check for cancellation as early as possible.
					// The expander is checked for cancellation again
					// after the expansion operation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						pl = null;
					} else if (temp != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								temp.id, temp.title);
							if (expander != null) {
								fileNames =
									res.getStringArray(filesResId);
								titles =
									res.getStringArray(titlesResId);
								descriptions =
									res.getStringArray(descriptionsResId);
								trackTypes =
									res.getStringArray(trackTypesResId);
								expander.description =
										temp.description;
								expander.source =
										temp.source;
								expander.category = temp.category;
								expander.image = temp.image;
								// The new playlist copies the template's id, title, description,
								// source, category and image, and gets its tracks from four
								// parallel resource arrays.
								pl = expander.expand(fileNames, titles,
									descriptions, trackTypes)
									.build();
							}
						}
					}
					// Check whether the expansion was cancelled.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						// A cancel that reached the expander during expand() is reported here,
						// using the id taken from the template.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								reply = new Intent();
								reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the expanded playlist.
								currentPlaylist = pl;
								reply.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								sendBroadcast(reply);
							}
							if (saveAfterExpanding) {
								// The status moves from EXPANDED to SAVING, then to SAVED or
								// ERROR_SAVING, and a second broadcast follows the EXPANDED one.
								savePlaylist(pl, fileName);
							}
						} else {
							// Expanding failed and there is nothing
							// to do SAVE with.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. A null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fn);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sends SAVED with the filename only when save() returns normally. A null playlist, a null or
	 * empty name, or an IOException all fall through to the ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			Intent reply = null;
			if (loader == null) {
				// There is no PLAYLIST_NOT_STORED broadcast.
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(reply);
				return;
			} catch (IOException e) {
				// Generate the report below.
				e.printStackTrace();
			}
		}
		// Broadcast an error instead of PLAYLIST_SAVED
		// whenever the saving operation did not succeed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously. That is acceptable because only worker-thread code calls
	 * this.
	 */
	private void setStatus(PlaylistStatus ps)
	{
		status = ps;
		SharedPreferences sp = getSharedPreferences(PREFERENCES, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", ps.name());
				e.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS copies the current status, so callers must call setStatus before this, as every
	 * call site does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(reply);
	}
	
	/**
	 * Returns null unless the stored playlist is fresh. With maxAge 86400000 and a timestamp one
	 * hour old, age is 3600000, so the result is FRESH and a playlist. A two-day-old timestamp
	 * gives age 172800000, which is STALE and returns null.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMillis)
	{
		Playlist pl = null;
		long lastModified = -1L;
		long now = -1L;
		long age = 0L;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the load, not its
				// end.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing to return.
				} else {
					lastModified = loader.timestamp;
					age = now - lastModified;
					if (maxAgeMillis > 0L) {
						// A timestamp later than now gives a negative age, which is also treated
						// as stale.
						if (age < 0L || age > maxAgeMillis) {
							// The cached playlist is stale.
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						// A non-positive maxAgeMillis means there is
						// no deadline, so the cached playlist is used.
						pl = loader.toPlaylist(this);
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
		return pl;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind queued work. The CANCEL intent is still queued by super, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
