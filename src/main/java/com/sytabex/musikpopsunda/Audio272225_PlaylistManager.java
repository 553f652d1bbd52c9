/*
 * An IntentService that handles three actions on its worker thread. LOAD reads a playlist file
 * through a PlaylistStore and keeps it only if it is recent enough. EXPAND builds a new playlist
 * from four string-array resources through a PlaylistExpander seeded with the current playlist's
 * metadata, and can then save it. SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus in a field and in shared preferences, which the static helpers read so other
 * components can poll progress, and outcomes are announced by broadcasts. The current playlist
 * lives in a static field that all instances share.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} for managing {@link Playlist}s.
 */
public class Audio272225_PlaylistManager extends IntentService {
		
	// The playlist currently being worked with, shared across service instances.
	private static Playlist currentPlaylist;

	/**
	 * Store used by the latest load or save, kept in a field so onDestroy and a CANCEL can mark it
	 * cancelled while it works.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	
	/**
	 * Expander of the latest EXPAND, kept so onStartCommand or onDestroy can cancel it
	 * mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Did the user cancel?
	private volatile boolean cancelled;

	// Current state, also persisted to the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Audio272225_PlaylistManager() {
		super("Audio272225_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads without cancellation or failure and is fresh enough. A
	 * maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newCurrent = null;
		fileStore = new Playlist.PlaylistStore();
		if (null != fileStore) {
			try {
				// Age is measured from the moment the load began, so time spent reading does not
				// count against the playlist.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// Returns without changing status, which stays LOADING; the caller then checks the
				// cancellation flags.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					return newCurrent;
				}
				long age = now - fileStore.timestamp;
				// With the default maxAgeMillis of 86400000, a timestamp two days old gives an age
				// of 172800000, which is over the limit, so the result is STALE and null. A
				// timestamp in the future (negative age) is also stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newCurrent = fileStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// A missing file and a read error both return null, but with different statuses,
				// so receivers of PLAYLIST_NOT_LOADED can tell them apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newCurrent;
	}

	/**
	 * The playlist is replaced only after a successful LOAD or EXPAND, or by an outside call to
	 * setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The preferences file and key must match the ones setStatus writes. With no key saved yet,
	 * the result is UNKNOWN; otherwise valueOf maps the stored constant name back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272225.PlaylistManager", 0);
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		if ((null != prefs) && prefs.contains("STATUS")) {
			theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and takes the error tail.
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist theCurrentPlaylist, final String filename) {
		if ((null != theCurrentPlaylist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistStore(theCurrentPlaylist);
			if (null == fileStore) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the shared error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new state at once.
	 * The field copy feeds broadcastError and onDestroy.
	 */
	private void setStatus(final PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272225.PlaylistManager", 0);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", theStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn which failure occurred. Filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Each helper reads the persisted status, so it works from any component without holding a
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * An in-flight load is cancelled, but not a save, so a write under way is not cut short. A
	 * pending or running expansion is cancelled too.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (null != fileStore) && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs one queued intent at a time on the worker thread. Unknown actions, including CANCEL,
	 * which onStartCommand also queues, match no branch and do nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist newCurrent = null;
		String filename = "";
		if (null != intent) {
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.LOAD".equals(action)) {
				// Status is set before validation so pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename fails at once, without touching the store.
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newCurrent = loadPlaylist(filename, maxAgeMillis);
				// A CANCEL can arrive from the main thread during the load, so it is checked
				// afterwards and wins even if a playlist was loaded.
				if (cancelled || ((null != fileStore) && fileStore.isCancelled()) || ((null != expander) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != newCurrent) {
					if (null != newCurrent) {
						Intent newIntent = new Intent();
						newIntent.setAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast so receivers can read it
						// through getCurrentPlaylist.
						setCurrentPlaylist(newCurrent);
						newIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}
				} else {
					// The status extra tells why nothing was loaded, for example STALE or
					// NOT_FOUND.
					Intent newIntent = new Intent();
					newIntent.setAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
					newIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newIntent);
				}
			} else if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion needs a current playlist, normally one set by an earlier LOAD.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist theCurrentPlaylist = getCurrentPlaylist();
				if (null == theCurrentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = theCurrentPlaylist.id;
				int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameToSaveExpandedTo = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename is
				// not the empty string.
				boolean saveExpandedList = !"".equals(filenameToSaveExpandedTo)
					? intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, theCurrentPlaylist.id);
					newCurrent = null;
					return;
				} else if (null != theCurrentPlaylist) {
					Resources resources = getResources();
					if (null != resources) {
						// The expander takes the current playlist's id and title, then its
						// description, author, category and image; build then yields the new
						// playlist from the four resource arrays.
						expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id,
							theCurrentPlaylist.title);
						if (null != expander) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = theCurrentPlaylist.description;
							expander.author = theCurrentPlaylist.author;
							expander.category = theCurrentPlaylist.category;
							expander.image = theCurrentPlaylist.image;
							newCurrent = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during expand takes precedence over any result it produced.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (null != newCurrent) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newCurrent) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newCurrent);
							newIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", newCurrent.id);
							sendBroadcast(newIntent);
						}
						// Saving afterwards moves status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveExpandedList) {
							savePlaylist(newCurrent, filenameToSaveExpandedTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist itself handles a null current playlist or a bad filename by
				// reporting ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
		return;
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is busy; the volatile
	 * fields make the change visible to the worker. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != fileStore) {
					fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
