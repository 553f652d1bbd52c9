/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename, playlist id or status. Each
 * request records its progress as a PlaylistStatus, both in a field and in shared preferences, so
 * the static readStatus, isLoading, isSaving and isExpanding queries can be answered from any
 * context without the service. The loaded or expanded playlist is kept in a static field that
 * other classes read and replace through static accessors. EXPAND works on whatever that field
 * holds, so it needs a prior LOAD or setCurrentPlaylist. CANCEL is intercepted in onStartCommand
 * and sets the volatile flags that the worker checks between steps.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate worker thread and reports the results through broadcasts.
 */
public class Audio272181_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives any single service instance; LOAD and EXPAND replace it only on
     * success, and a failed request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The store of the request in progress, kept in a field so onStartCommand and onDestroy, on
     * the main thread, can mark it cancelled while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistStore fileStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and not reset afterwards; LOAD checks it after loading and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Holds the value last given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /**
     * Calls the super {@link IntentService} constructor with a name for the
     * worker thread.
     */
    public Audio272181_PlaylistManager() {
        super("Audio272181_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file, unless it is older than the given age.
     *
     * @param filename the file to load
     * @param maxAgeInMillis the maximum age; zero or less accepts any age
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist pl = null;
        
        fileStore = new Playlist.PlaylistStore();
        if (fileStore != null) {

            try {
                // The time is taken before loading, so the age is measured from when loading
                // started, not from when it finished.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                // A cancelled or failed store returns null without setting a status, so a failure
                // that throws nothing leaves the caller's LOADING status in place.
                if (fileStore.isCancelled() || fileStore.isFailed())
                    return pl;

                long timestamp = fileStore.timestamp;
                long age = now - timestamp;
                // With the default limit of 86400000 ms, a file stamped 25 hours ago has an age of
                // 90000000 and is STALE; a stamp in the future gives a negative age and is also
                // STALE; a limit of 0 or less skips both tests.
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
                    setStatus(PlaylistStatus.STALE);
                else {

                    pl = fileStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Mode 0 is MODE_PRIVATE; the preference name and key match those written by setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272181.PlaylistManager", 0);
        // valueOf needs the stored text to be an exact constant name, which is what setStatus
        // writes with status.name().
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio272181_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file and broadcasts the result.
     */
    private void savePlaylist(Playlist pl, String filename) {

        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; when
        // filename is null the error broadcast carries no FILENAME extra.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while status is SAVING, so onDestroy leaves this store alone, while a
        // CANCEL intent can still mark it cancelled.
        fileStore = new Playlist.PlaylistStore(pl);
        
        if (fileStore == null)
            return;

        try {

            fileStore.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
            
            sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then stores the name under STATUS; commit writes before returning,
     * so a later readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272181.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     *
     * @param filename the file concerned, may be null
     * @param playlistId the playlist concerned, may be null
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        // The optional extras are added only when non-null, so receivers must treat FILENAME and
        // PLAYLIST_ID as possibly absent.
        if (filename != null)
            i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving here, so during an expand isLoading, isSaving and
        // isExpanding are all true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked CANCELLED unless status is SAVING, so a write
        // already under way is not cut off; an active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            
            // Load a playlist and make it the current one
            if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename =
                        intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, one day; pass 0 or less to accept a
                // file of any age.
                final long maxAgeInMillis = intent.getLongExtra(
                        "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // A missing or empty filename ends the request as ERROR_LOADING before any store
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist pl = loadPlaylist(filename, maxAgeInMillis);
                // Any cancel sign, whether the service flag, the store's state or the expander
                // field's state, turns the result into CANCELLED_LOADING, even when a playlist was
                // loaded.
                if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    Intent i = new Intent();
                    i.setAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(i);
                } else if (pl != null) {
                    Intent i = new Intent();
                    i.setAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = pl;

                    i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
                
            // Expand the current playlist and (optionally) save the changes
            } else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of the request works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist curPl = currentPlaylist;
                Playlist pl = null;
                String curPlId = null;
                
                if (curPl != null) {
                    curPlId = curPl.id;
                    final int filesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a requested save then ends
                    // in ERROR_SAVING through savePlaylist's own check.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A cancel that arrived before expansion ends the request here and keeps the
                    // current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPl.id);
                        return;
                        
                    } else if (curPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL or onDestroy on the main thread can
                            // stop it mid-expand; the new playlist takes its id, title and the
                            // metadata copied below from the current one.
                            expander = new Playlist.PlaylistExpander(curPl.id, curPl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.description = curPl.description;
                                expander.author = curPl.author;
                                expander.category = curPl.category;
                                expander.image = curPl.image;
                                
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation takes precedence: a playlist that was built is still dropped if
                    // the expander reports it was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlId);
                        
                    } else if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlId);
                        
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent i = new Intent();
                        i.setAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The EXPANDED broadcast goes out before any save, so a save then moves
                        // the status on to SAVING and to SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        currentPlaylist = pl;

                        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        sendBroadcast(i);

                        if (save)
                            savePlaylist(pl, filename);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
                
            // Save the current playlist to a file
            } else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if currentPlaylist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                
                savePlaylist(currentPlaylist, filename);
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            
            // Cancel requests are handled at once instead of being queued
            if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches work
                // already running on the worker; the CANCEL intent is still handed to super and
                // queued, where onHandleIntent matches no branch and does nothing with it.
                cancelled = true;
                
                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
}
