/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by intent action and reporting each outcome as a broadcast with filename,
 * status or playlist-id extras. Each step records a PlaylistStatus both in the volatile field and
 * in private SharedPreferences, so other components can follow progress through readStatus and its
 * isExpanding, isLoading and isSaving wrappers. The static currentPlaylist passes results between
 * jobs: a successful load or expand replaces it, expand reads it as its source and save writes it
 * out, so EXPAND and SAVE rely on an earlier LOAD, EXPAND or setCurrentPlaylist call. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the running store or expander,
 * which the load and expand paths check afterwards.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272248_PlaylistManager extends IntentService {

    /**
     * Store for the current load or save, replaced by each job; onStartCommand and onDestroy read
     * it from the main thread to cancel it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistStore playlistFile; // Playlist File
    /**
     * Created by an EXPAND job and never cleared here, so the load path's cancellation check also
     * sees the expander left by an earlier expand.
     */
    private volatile Playlist.PlaylistExpander expander   = null;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once it is set every later
     * LOAD and EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled                    = false;

    // Remembers last known status of the playlist manager service.
    private volatile PlaylistStatus status                = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio272248_PlaylistManager() {
        super("Audio272248_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Only a running or pending store is marked; a finished store keeps its final state.
            if (playlistFile != null
                    && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, because the save guard above applies only
        // to the store.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the status last persisted by setStatus; mode 0 is MODE_PRIVATE. A missing key gives
     * UNKNOWN, and the stored text goes back through valueOf, so the key must only ever hold
     * PlaylistStatus names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences settings = cw.getSharedPreferences("com.sytabex.musikpopsunda.Audio272248.PlaylistManager",
                0);
        if (settings != null && (settings.contains("STATUS"))) {
            return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so a caller waiting on isLoading waits through an expand
     * as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status =  readStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also returns true here; an expand can end in savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status =  readStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the stored data is fresh, otherwise null with the reason in
     * status. A cancelled or failed store returns null without setting a status, leaving LOADING
     * for onHandleIntent to resolve. With the default max age of 86400000 ms, data stamped 2 hours
     * earlier gives dataAge 7200000, FRESH and a playlist, while data stamped 25 hours earlier
     * gives 90000000, STALE and null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // Create playlist store for loading.
        playlistFile = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // Store the time of this load operation.
            long loadTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, playlistFileName);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return null;
            }
            // Age of the stored data.
            long dataAge = (loadTimeMillis - playlistFile.timestamp);
            // A non-positive max age means the data never goes stale.
            if (maxAgeMillis > 0
                    && (dataAge < 0 || dataAge > maxAgeMillis)
                            ) {
                // Expired data, or a timestamp in the future.
                setStatus(PlaylistStatus.STALE);
            } else { // the playlist was loaded.
                // Conversion happens only on the fresh branch; a STALE result leaves playlist
                // null, and the caller then broadcasts PLAYLIST_NOT_LOADED carrying STALE.
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException ex) {
            // No file yet.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Not static, because we need a handle on our component's SharedPreferences
    private void setStatus(PlaylistStatus status) {

        // Cache the status
        this.status = status;
        // Persist the status so that it can be read with readStatus().
        SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.Audio272248.PlaylistManager",
                0);
        // commit() writes synchronously, so a readStatus from another component right after this
        // returns sees the new value; if settings or editor is null, nothing is persisted but the
        // cached field has already changed.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
     * still running on the worker; the CANCEL intent is still queued afterwards and does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra carries the current status name, which tells receivers which stage failed;
     * filename and playlist id are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String thePlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        }
        if (thePlaylistId != null) {
            intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", thePlaylistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED, or broadcasts ERROR
     * with ERROR_SAVING when an argument is missing or the write throws. A null or empty name is
     * rejected before any store is created.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {

        if (playlist == null || saveFileName == null
                            || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistStore(playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.save(this, saveFileName);
            setStatus(PlaylistStatus.SAVED);
            // Create intent to broadcast
            Intent intent = new Intent();
            intent.setAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", saveFileName);
            sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
            return;
        }
    }

    /**
     * Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
     * overlap, and each job sees the currentPlaylist left by the one before it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            // Load from file
            if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                // In milliseconds
                final long maxAgeMilliSecs = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                // Checked cancelled state.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    // Did the store or the expander cancel?
                    if ((playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // NOT_FOUND, STALE, ERROR_LOADING and a failed store all end here; a
                        // failed store leaves the status at LOADING, and the status extra tells
                        // receivers which case occurred.
                        if (playlist == null) {
                            // Make intent to broadcast the failure
                            Intent intentFail = new Intent();
                            intentFail.setAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentFail.addCategory(Intent.CATEGORY_DEFAULT);
                            intentFail.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                            intentFail.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(intentFail);
                        } else {
                            // Create intent to broadcast
                            if (playlist != null) {
                                Intent intentSuccess = new Intent();
                                intentSuccess.setAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on success, so a failed
                                // load keeps the previous one for later EXPAND or SAVE jobs.
                                currentPlaylist = playlist;
                                intentSuccess.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast(intentSuccess);
                            }
                        }
                    }
                }
            // Expand playlist
            } else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = null;
                // We will trigger an expand operation -
                // using the parameters and the currently cached Playlist object.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                        String thePlaylistId      = sourcePlaylist.id;
                    // Each id must name a string-array resource; when an extra is missing, 0 is
                    // passed to getStringArray unchanged.
                    final int filesResId          = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId         = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId   = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int categoriesResId     = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String saveFileName   = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                    // The test is !"".equals, so a null filename with the flag set still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterwards =  (
                            ((!"".equals(saveFileName))
                              && (intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    );
                    // Check cancellation state
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } // Expand
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create the expander.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                     sourcePlaylist.title);
                            // Copy some bookkeeping info over
                            // to the new expander.
                            if (expander != null) {
                                // Get resources
                                final String[] theFiles        = res.getStringArray(filesResId);
                                final String[] theTitles       = res.getStringArray(titlesResId);
                                final String[] theDescriptions = res.getStringArray(descriptionsResId);
                                final String[] theTypes        = res.getStringArray(categoriesResId);
                                // Copy bookkeeping info (non-data bits).
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.image = sourcePlaylist.image;
                                // Execute the expand
                                thePlaylist = expander.expand(theFiles, theTitles, theDescriptions, theTypes)
                                                         .build();
                            }
                        }
                    }
                    // Check results.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    } else if (thePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, thePlaylistId);
                    } else {
                        // Create intent to broadcast
                        setStatus(PlaylistStatus.EXPANDED);
                        if (thePlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = thePlaylist;
                            intentExpanded.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
                            sendBroadcast(intentExpanded);
                        }
                        // Save, if requested
                        if (saveAfterwards) {
                            savePlaylist(thePlaylist, saveFileName);
                        }
                    }
                } // checking current playlist instance
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // expand handling
            // Save playlist to file
            else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING first means a null currentPlaylist or filename moves straight to
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String saveFileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                // Save what we currently have.
                savePlaylist(currentPlaylist, saveFileName);
            } else if ("com.sytabex.musikpopsunda.Audio272248.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand().
            }
        }
    } // onHandleIntent()
} // Audio272248_PlaylistManager
