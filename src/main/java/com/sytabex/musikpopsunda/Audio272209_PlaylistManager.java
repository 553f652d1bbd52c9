/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist through Playlist.PlaylistStore, EXPAND builds a new playlist from the current one plus
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * Each step records a PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so the static getStatus, isLoading, isExpanding and isSaving helpers can read progress
 * from any context without a running instance. A loaded or expanded playlist goes into a static
 * field that later EXPAND and SAVE requests use as their source. Results go out as
 * default-category broadcasts carrying filename, status or playlist id extras, and CANCEL is acted
 * on early in onStartCommand on the main thread.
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

public class Audio272209_PlaylistManager extends IntentService {

	/**
	 * Shared across instances and callers; this service sets it only after a successful load or
	 * expand, and EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy flag it as cancelled on the main thread while
	 * onHandleIntent uses it on the worker thread; a new store replaces it on each load and each
	 * save.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Volatile for the same cross-thread cancel as the loader; replaced on each expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so for the rest of this instance's
	 * life a LOAD ends in CANCELLED_LOADING and an EXPAND in CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio272209_PlaylistManager() {
		super("Audio272209_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns a playlist only when the store neither cancels nor fails and the stored timestamp is
     * within maxAge; otherwise returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as the
     * status, or the caller's LOADING if the store failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist builder = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from when reading finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMs = currentTime - loader.timestamp;
                    // A maxAge of zero or less turns the age check off, and a negative age (a
                    // timestamp in the future) also counts as stale; with the default 86400000 ms,
                    // a playlist stamped 90000000 ms ago is STALE and one stamped 3600000 ms ago
                    // is FRESH.
                    if (maxAge > 0 && (ageMs < 0 || ageMs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        builder = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException notFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return builder;
    }

    /**
     * Reads what setStatus persisted, so it works even when no service instance is alive; gives
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
        		context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272209.PlaylistManager"
        				, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
     * without touching storage; otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an error broadcast if the store throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
       	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			// SAVING must be set before the write, because onDestroy leaves the store running
			// while this status holds.
			setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
				try {
					loader.save(Audio272209_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
			}
		}
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences("com.sytabex.musikpopsunda.Audio272209.PlaylistManager"
						, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
    /**
     * Always carries the current status name, so receivers can tell which failure happened;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving as well, since an expansion can end in a save when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A store still running or pending is cancelled unless a save is under way, letting that save
	 * finish; a running or pending expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * Handles queued intents one at a time on the worker thread; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.LOAD".equals(action)) {
				// load the playlist file from storage
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra ("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					// load the playlist file
                    Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after the load returns, so a CANCEL that
					// arrives mid-load turns even a good result into CANCELLED_LOADING and drops
					// the playlist.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored in the shared field before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist already see it.
                                setCurrentPlaylist(playlist);
                                bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcast);
                            }
                        } else {
							Intent bcast = new Intent();
							bcast.setAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING when the store failed without throwing.
							bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
						}
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist, the
				// request ends in ERROR_EXPANDING with no id.
				final Playlist srcPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist playlist = null;
				if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs a filename other than the empty string and the
					// SAVE_AFTER_EXPANDING flag; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist = 
							!"".equals(filename);
                    savePlaylist = (savePlaylist && intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL received earlier stops the job before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
					} else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
                                    srcPlaylist.id, srcPlaylist.title);
							if (expander != null) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								// Carries the source's description, category, author and image
								// over to the expanded playlist.
								expander.description = srcPlaylist.description;
								expander.category = srcPlaylist.category;
								expander.author = srcPlaylist.author;
                                expander.image = srcPlaylist.image;
								playlist = expander.expand (
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander's cancel flag takes priority over a built playlist, so a CANCEL
					// during expansion throws the result away.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the new playlist in the
							// shared field.
							setCurrentPlaylist(playlist);
                            bcast.putExtra(
                                    "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast (bcast);
						}
						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or an error.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
                        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
				
			} else if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.SAVE".equals(action)) {	
				// Saves whatever playlist is current; savePlaylist turns a missing playlist or
				// filename into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist srcPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
				savePlaylist(srcPlaylist, filename);
				
			} else if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag the
	 * store and expander that onHandleIntent is using right now, and stopSelf leads to onDestroy,
	 * which cancels them again; the CANCEL intent still goes to super.onStartCommand afterwards.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	    	if ("com.sytabex.musikpopsunda.Audio272209.PlaylistManager.action.CANCEL".equals(action)) {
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
