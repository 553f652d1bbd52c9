/*
 * Background service that loads, expands and saves playlists on its worker thread, choosing the
 * work by the action of each incoming intent and announcing every outcome by broadcast.
 * onHandleIntent sends LOAD to loadPlaylist, runs EXPAND inline, and sends SAVE to savePlaylist.
 * The result goes into the static currentPlaylist, which later EXPAND and SAVE intents read back
 * as their input. Each phase change goes through setStatus, which also writes the status name to
 * private shared preferences, so readStatus and the is-helpers can query it from any context.
 * CANCEL is acted on in onStartCommand while earlier work may still be running, and onDestroy
 * cancels unfinished work unless a save is under way.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

//------------------------------------------------------------------------------------------------------------------

public class Audio272186_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new store is made for each load and save, and it is kept in a field so onStartCommand and
	 * onDestroy can cancel it from another thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Static so it outlives this service instance; a successful LOAD or EXPAND sets it, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	//----------------------------------------------------------------------------------------------

	public Audio272186_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio272186_PlaylistManager");
	}

	//----------------------------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//----------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//----------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns the cached playlist only when the file is fresh; otherwise it returns null, with
		// the status recording STALE, NOT_FOUND or ERROR_LOADING. If the store ends cancelled or
		// failed without throwing, the status is left as the caller set it.
		long now;
		Playlist playlist = null;
		long age;

		if ((store = new PlaylistStore()) != null) {
			try {
				// The time is taken before the read, so time spent loading does not count toward
				// the file's age.
				now = System.currentTimeMillis();
				store.load(this, filename);	// Throws FileNotFoundException, IOException
				if ((! store.isCancelled()) && (! store.isFailed())) {
					age = now - store.timestamp;
					// With the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now is stale and null is returned. A maximum of zero or less turns
					// off the age check, and a timestamp in the future (negative age) also counts
					// as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						// Cached file is STALE
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
						// Cached file is FRESH
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this catch must come before the
				// general one or NOT_FOUND could never be set; a missing file gets no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//----------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {
		// Writes the playlist through a new store, then broadcasts PLAYLIST_SAVED with the
		// filename; bad input or an IOException instead sets ERROR_SAVING and broadcasts ERROR.
		Intent announcement;

		// Checked before SAVING is set; broadcastError leaves out the filename extra when it is
		// null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the write starts, because onDestroy skips cancelling the store
		// only while this status holds.
		setStatus(PlaylistStatus.SAVING);

		if ((store = new PlaylistStore(playlist)) != null) {
			try {
				store.save(this, filename);
				// Saved file
				setStatus(PlaylistStatus.SAVED);

				// Announce to the world that we've saved the file
				if ((announcement = new Intent()) != null) {
					announcement.setAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_SAVED");
					announcement.addCategory(Intent.CATEGORY_DEFAULT);
					// The extra keys use a different prefix from the action names, so receivers
					// must use this exact key.
					announcement.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(announcement);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so any broadcast sent after this call is seen together
		// with the new status by readers of the preferences.
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		status = newStatus;
		if ((prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272186.PlaylistManager", MODE_PRIVATE)) != null) {
			if ((editor = prefs.edit()) != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra carries the current field, so callers set the status first; filename
		// and playlist id are added only when non-null.
		Intent error;

		if ((error = new Intent()) != null) {
			error.setAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				error.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				error.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(error);
		}
	}

	//----------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN until any status has been stored; it is static and takes a
		// ContextWrapper so other components can call it without a service instance.
		PlaylistStatus setting = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		if (((prefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272186.PlaylistManager", MODE_PRIVATE)) != null) &&
			(prefs.contains("STATUS")))
		{
			setting = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return setting;
	}

	//----------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------------------------

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here.
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	//----------------------------------------------------------------------------------------------

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as saving, so while an expansion runs, isLoading and isSaving both
		// return true.
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// Cancel PlaylistStore unless saving
		if (status != PlaylistStatus.SAVING) {
			// Only a store that is still running or pending is marked CANCELLED, so a finished
			// store keeps its final state.
			if ((store != null) && ((store.isRunning()) || (store.isPending()))) {
				store.state = PlaylistStore.StoreState.CANCELLED;
			}
		}

		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {

		// Incoming intents describe one of four actions: load, expand, save or cancel.

		if			(intent == null) {
			// A null intent does nothing.
			return;
		} else if	("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.LOAD".equals(intent.getAction())) {		// 1. Load
			setStatus(PlaylistStatus.LOADING);

			Playlist	playlist;
			String		filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
			// Without the extra, the maximum age is 86,400,000 ms, that is 24 hours.
			long		maxAgeMillisecs = intent.getLongExtra(
					"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Intent		broadcast;

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Service stopped or playlist (or its store) was cancelled meanwhile
			if  ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
				// The expander test also catches an expansion cancelled earlier in this service
				// instance, because the expander field persists across intents.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Loaded, announce success or failure
			if (playlist != null) {
				if ((broadcast = new Intent()) != null) {
					broadcast.setAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else {

				if ((broadcast = new Intent()) != null) {
					broadcast.setAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the store was cancelled or failed without throwing.
					broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
		} else if	("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.EXPAND".equals(intent.getAction())) {	// 2. Expand
			setStatus(PlaylistStatus.EXPANDING);

			String		draftPlaylistId;
			int			filesRes;
			int			titlesRes;
			int			descriptionsRes;
			int			trackTypesRes;
			String		filename;
			boolean		saveAfterExpanding;
			String[]	files;
			String[]	titles;
			String[]	descriptions;
			String[]	trackTypes;
			Resources	resources;
			// The draft is read once, so a change to currentPlaylist during expansion does not
			// affect this run.
			Playlist	draft = currentPlaylist;
			Playlist	playlist = null;
			Intent		broadcast;

			if (draft != null) {
				draftPlaylistId = draft.id;
				// Each id comes from the intent and defaults to 0 when the extra is missing.
				filesRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesRes = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if		(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, draftPlaylistId);
					return;

				} else if ((draft != null) && ((resources = getResources()) != null)) {
					if ((expander = new PlaylistExpander(draft.id, draft.title)) != null) {

						files = resources.getStringArray(filesRes);
						titles = resources.getStringArray(titlesRes);
						descriptions = resources.getStringArray(descriptionsRes);
						trackTypes = resources.getStringArray(trackTypesRes);
						// The remaining metadata comes from the draft, because the expander
						// is built only from the draft's id and title.
						expander.description = draft.description;
						expander.category = draft.category;
						expander.author = draft.author;
						expander.image = draft.image;

						//Expand
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();

						// Expansion was cancelled meanwhile
						if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, draft.id);
							return;
						}

						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, draft.id);
							return;
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Expanded, announce success or failure
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, draftPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if ((broadcast = new Intent()) != null) {
					broadcast.setAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the draft as the current one before the
					// broadcast goes out.
					currentPlaylist = playlist;
					broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcast);
				}

				// Save if indicated
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast and then moves the status on to
					// SAVING and SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, draftPlaylistId);
			}
		} else if	("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.SAVE".equals(intent.getAction())) {		// 3. Save
			// Cache to disk
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load or expand left in currentPlaylist; if that is null,
			// savePlaylist reports ERROR_SAVING.
			String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.CANCEL".equals(intent.getAction())) {	// 4. Cancel
			// Handled in onStartCommand()
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread when the intent arrives, before it is queued, so it can
		// cancel work the worker thread is running now.
		if ((intent != null) && ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the store and expander again if they
				// are still running or pending.
				stopSelf();
		}
		// The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	//----------------------------------------------------------------------------------------------

}
