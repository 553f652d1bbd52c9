/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * other components can read progress through the static getStatus, isLoading, isSaving and
 * isExpanding helpers. Results go out as broadcasts carrying the filename or playlist id. A loaded
 * or expanded playlist is published in a process-wide static field. EXPAND and SAVE both work on
 * that current playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the store and expander in use so the worker
 * notices after its long-running call returns.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272188_PlaylistManager extends IntentService {
	private static final String TAG = "Audio272188_PlaylistManager";

    private static final String ACTION_SAVE =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.ERROR";

    private static final String PREFS =
            "com.sytabex.musikpopsunda.Audio272188.PlaylistManager";
    private static final String STATUS = "STATUS";


    /**
     * Mirrors the last status written to preferences and is read by broadcastError. It is volatile
     * because onDestroy runs on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark an in-flight load or
     * save as CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives each service instance and can be read and replaced by other
     * components through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


//---------------------------------------------------------------------

    public Audio272188_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(TAG);
    }

//---------------------------------------------------------------------

/**
 * Returns the current Playlist, or null if it isn't loaded.
 *
 * @return The current Playlist.
 */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

//---------------------------------------------------------------------

/**
 * Loads the Playlist from the given file in internal storage.
 *
 * @param filename - Name of file in internal storage to get Playlist from.
 * @param maxAgeMillis - Maximum age in milliseconds of the loaded Playlist.
 * @return The Playlist loaded from the given file,
 * 		   or null if the file did not exist or the Playlist was too old.
 *
 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before load starts so a concurrent cancel can reach this store.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // load began, not when it ended.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load leaves the playlist null and the status unchanged.
                if (!playlistStore.isCancelled()
                 && !playlistStore.isFailed()) {
                    long ageMilliSecs = currentTimeMillis - playlistStore.timestamp;
                    // A maxAgeMillis of zero or less disables the age check. A negative age, from
                    // a timestamp later than now, counts as stale. With the default of 86,400,000
                    // ms (24 hours), a store saved 2 hours ago has age 7,200,000, so it is FRESH;
                    // one saved 25 hours ago is STALE.
                    if (maxAgeMillis <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

//---------------------------------------------------------------------

/**
 * Gets the current status of the Playlist.
 *
 * @param context - Context whose SharedPreferences hold the status.
 * @return The current status of the Playlist as retrieved from
 *   	   SharedPreferences, or PlaylistStatus.UNKNOWN if there is no status.
 */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS, MODE_PRIVATE);
        // Without a stored value the result stays UNKNOWN. valueOf throws IllegalArgumentException
        // if the stored name matches no PlaylistStatus constant.
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

//---------------------------------------------------------------------

/**
 * Sets the current Playlist to the given Playlist.
 *
 * @param playlist - The new current Playlist.
 */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

//---------------------------------------------------------------------

/**
 * Saves the given Playlist to internal storage.
 *
 * @param playlist - The Playlist to save.
 * @param filename - Name of file in internal storage to save the Playlist to.
 */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like the load store; onDestroy leaves it alone while the status is
            // SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		sendBroadcast(broadcastIntent);
        		// Returning here keeps the success path from reaching the error status and
        		// broadcast below.
        		return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

//---------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so a following broadcastError reports this status. commit()
        // writes synchronously, so static readers in other components see the new value as soon as
        // this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

//---------------------------------------------------------------------

    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which phase failed, for example ERROR_SAVING
        // versus CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
		return;
    }

//---------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

//---------------------------------------------------------------------

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
        // one sees an expand in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

//---------------------------------------------------------------------

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

//--- Android service lifecycle methods ---------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}

//---------------------------------------------------------------------

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. Otherwise a pending or running load store is
		// flagged CANCELLED so the load loop can stop.
		if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null
             && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
		}
		if (playlistExpander != null
		 && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

//---------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, in arrival order, on its worker
		// thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller gives no age, the limit defaults to one day in milliseconds.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked before the result, so a playlist that finished
    				// loading after a cancel is dropped instead of published. && binds tighter
    				// than ||, so each null check guards only its own isCancelled call.
    				if (cancelled
                     || playlistStore != null
                     && playlistStore.isCancelled()
                     || playlistExpander != null
                     && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
    				}
    				else if (playlist != null) {
        				if (playlist != null) {
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(Audio272188_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// currentPlaylist is set before the broadcast so receivers calling
                    		// getCurrentPlaylist see the new playlist.
                    		currentPlaylist = playlist;
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		sendBroadcast(broadcastIntent);
        				}
    				}
    				else {
        			    Intent broadcastIntent = new Intent();
        			    broadcastIntent.setAction(Audio272188_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			    sendBroadcast(broadcastIntent);
    				}
				}
				else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
				    String playlistId = playlist.id;
                    // An absent resource id comes back as 0. The four ids name string-array
                    // resources that are read and passed side by side to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both the flag and a filename that is not empty. A null filename
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
					               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived while earlier intents were queued stops the expand
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand or onDestroy can cancel it mid-expand. The source
                            // playlist's metadata is copied so the expanded playlist keeps it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
    							String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.category = playlist.category;
                                playlistExpander.image = playlist.image;
    							expandedPlaylist = playlistExpander
    							                       .expand(files, titles, descriptions, trackTypes)
                                                       .build();
                            }
						}
					}
					// Cancellation takes precedence, so a result produced during a cancel is
					// discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
        				if (expandedPlaylist != null) {
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(Audio272188_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Published before the broadcast, replacing the unexpanded playlist
                    		// for every reader of getCurrentPlaylist.
                    		currentPlaylist = expandedPlaylist;
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		sendBroadcast(broadcastIntent);
        				}
        				// The save runs after the EXPANDED broadcast and sends its own SAVED or
        				// error broadcast, moving the status on from EXPANDED.
        				if (save) {
        					savePlaylist(expandedPlaylist, filename);
        				}
					}
					else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				}
				else {
                    // No current playlist: load or set one before expanding.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null current playlist or filename
                // by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio272188_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

//---------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. The CANCEL intent is still passed to
        // super and queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any store or expander still
            // pending or running.
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

//---------------------------------------------------------------------

}
