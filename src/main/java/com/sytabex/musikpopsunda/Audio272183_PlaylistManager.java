/*
 * Runs playlist jobs one at a time on a background IntentService queue. LOAD reads a playlist file
 * and rejects it when it is older than a maximum age. EXPAND rebuilds the current playlist from
 * four string-array resources and can then save it. SAVE writes the current playlist to a file.
 * Every step records a PlaylistStatus in shared preferences so the static checks can read progress
 * from any Context, and each outcome is broadcast as an intent carrying the filename or playlist
 * id. A CANCEL intent is caught in onStartCommand on the main thread and flags the job already
 * running on the worker thread.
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

public class Audio272183_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller. This class replaces it only after a load or expand that
     * was not cancelled, so a failed job keeps the previous playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these fields are read and written from both the main thread
     * (onStartCommand, onDestroy) and the worker thread (onHandleIntent).
     */
    private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled; SAVE ignores it.
     */
    private volatile boolean cancelled;

    public Audio272183_PlaylistManager() {
        super("Audio272183_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the store loaded without cancellation or failure and
     * the file is young enough; otherwise it returns null and leaves the reason in status. A
     * cancelled or failed store sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load playlist from file synchronously
        Playlist result = null;

        storage = new Playlist.PlaylistStore();

        if (storage != null) {
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    // A playlist older than the maximum age is stale
                    long age = now - storage.timestamp;

                    // A maxAge of zero or less turns the check off, and a negative age (timestamp
                    // in the future) also counts as stale. Example with the default 86400000 ms: a
                    // file saved 25 hours ago has age 90000000, which is larger, so it is STALE
                    // and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.toPlaylist(this);

                        // Playlist load and parsing successful
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than a load error. It must be
                // caught before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Static so other components can query progress with any Context; it reads the same
     * preferences file and key that setStatus writes. An absent key yields UNKNOWN, and a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Read status from shared preferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Lets callers install a playlist that a later EXPAND or SAVE will use as its input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException instead ends with ERROR_SAVING and an ERROR broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save playlist to file synchronously
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStore(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);

                    // Playlist updated
                    setStatus(PlaylistStatus.SAVED);
                    // Marked only after save returns without throwing, so an IOException leaves it
                    // false and the failure branch below runs.
                    saved = true;

                    // Notify listeners of playlist update
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Saving failed: notify listeners
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status used by onDestroy and the broadcasts, then persists its name.
     * commit writes synchronously, so readStatus from another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Write status to shared preferences
        this.status = status;

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272183.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the status first. Filename and
     * playlist id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error indication to notify listeners
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Each check reads the persisted status, so it reports the last step the service wrote even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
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
        // Cancel store and expander work still in progress, unless a save is running
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                // Marks the store cancelled by setting its state directly; the load path tests
                // isCancelled after load returns.
                storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.LOAD".equals(action)) {
            handleActionLoad(intent);
        } else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.EXPAND".equals(action)) {
            handleActionExpand(intent);
        } else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.SAVE".equals(action)) {
            handleActionSave(intent);
        } else if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before that intent's queued turn on the
     * worker, so CANCEL can flag a job that is already running through the volatile fields.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel here so it takes effect before queued intents are processed
        if (intent != null) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // A CANCEL intent is also passed on and queued, so it later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads FILENAME and an optional MAX_AGE_MILLISECS (default 86400000, which is 24 hours),
     * loads synchronously, and sends exactly one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR.
     */
    private void handleActionLoad(Intent intent) {
        // Set status
        setStatus(PlaylistStatus.LOADING);

        // Extract intent extras
        String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if (filename != null && !"".equals(filename)) {
            // Load playlist synchronously
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Only publish the result if nothing was cancelled meanwhile
            if (!cancelled && (storage == null || !storage.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    // Successful load, update current playlist
                    if (playlist != null) {
                        // Notify listeners of playlist update
                        Intent successIntent = new Intent();
                        successIntent.setAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on this success path, just before
                        // the broadcast, so receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        successIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(successIntent);
                    }
                } else {
                    // Notify listeners that the playlist is not loaded, including the status
                    Intent unsuccessfulIntent = new Intent();
                    // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a store
                    // failure that left the status at LOADING. The receiver gets that status name.
                    unsuccessfulIntent.setAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    unsuccessfulIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    unsuccessfulIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                    unsuccessfulIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(unsuccessfulIntent);
                }
            } else {
                // Cancellation overrides whatever status loadPlaylist set, even FRESH, and the
                // loaded playlist is dropped.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else {
            // A null or empty filename never touches the store.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    /**
     * Rebuilds the current playlist from four string-array resources named by id extras. It keeps
     * the baseline's id, title, description, category, author and image, then publishes the result
     * and can save it.
     */
    private void handleActionExpand(Intent intent) {
        // Set status
        setStatus(PlaylistStatus.EXPANDING);

        Playlist baseline = currentPlaylist;

        // Expanding needs a playlist that was already loaded or set. Without one the job ends at
        // ERROR_EXPANDING, and the broadcast carries no filename or id.
        if (baseline == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        // Extract intent extras
        int filesResId  = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResId  = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId  = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");

        // A null filename passes the empty-string test, so when SAVE_AFTER_EXPANDING is true
        // savePlaylist is still called and reports ERROR_SAVING.
        boolean save    = !"".equals(filename) 
                          && intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Expand playlist from resources synchronously 
        Playlist playlist = null;

        // A CANCEL that arrived earlier stops the job before any resources are read.
        if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseline.id);
            return;
        } else if (baseline != null) {
            Resources res = getResources();

            if (res != null) {
                expander = new Playlist.PlaylistExpander(baseline.id, baseline.title);

                if (expander != null) {
                    String[] files  = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descs  = res.getStringArray(descsResId);
                    String[] types  = res.getStringArray(typesResId);

                    // Copy the baseline playlist's metadata to the expander
                    expander.description = baseline.description;
                    expander.category = baseline.category;
                    expander.author = baseline.author;
                    expander.image = baseline.image;

                    playlist = expander.expand(files, titles, descs, types).build();
                }
            }
        }

        // Only publish the result if expanding was not cancelled
        if (expander != null && expander.isCancelled()) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseline.id);
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Notify listeners of playlist update
            if (playlist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction("com.sytabex.musikpopsunda.Audio272183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers that look up the id find the
                // expanded playlist.
                currentPlaylist = playlist;
                successIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(successIntent);
            }
            
            // Check whether playlist should be saved to file after expanding
            if (save) {
                // Saving runs after EXPANDED is broadcast, so its SAVING and then SAVED or
                // ERROR_SAVING statuses overwrite EXPANDED.
                savePlaylist(playlist, filename);
            }
        } else {
            // Could not expand the playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, baseline.id);
        }
    }

    /**
     * Saves whatever playlist is current at this point in the queue, so a SAVE queued after a LOAD
     * or EXPAND writes that job's result. A null current playlist ends in ERROR_SAVING.
     */
    private void handleActionSave(Intent intent) {
        // Set status
        setStatus(PlaylistStatus.SAVING);

        // Extract intent extras
        String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylist, filename);
    }
}
