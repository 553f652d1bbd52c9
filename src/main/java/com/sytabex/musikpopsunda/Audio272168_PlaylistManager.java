/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * broadcasts. Progress is kept both in the status field and under the STATUS key in private shared
 * preferences, so the static checks can read it from any context. The static currentPlaylist is
 * what LOAD and EXPAND replace and what EXPAND and SAVE read. CANCEL is caught in onStartCommand,
 * before it is queued, and marks the running tasks cancelled.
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

public class Audio272168_PlaylistManager extends IntentService {
    /**
     * Held statically, so it outlives each service instance and is shared with callers through the
     * getter and setter; the handlers replace it before sending their success broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * Both task fields are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistStore fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set only by a CANCEL intent and never reset, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast report it in
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272168_PlaylistManager() {
        super("Audio272168_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance; a
     * missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272168.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are each true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status; the file name and playlist id extras are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast
                .setAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            broadcast
                    .putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                            filePath);
        }
        if (playlistId != null) {
            broadcast
                    .putExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the store loaded without cancel or failure and the data passes
     * the age test. Every other path returns null, with status STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING when the store reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistStore();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                fileTask.load(this, filePath);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long dataTimestamp = fileTask.timestamp;
                    // A maxAge of zero or less turns the age test off. With the default maxAge of
                    // 86,400,000, data stamped one hour ago gives age 3,600,000 and is fresh; data
                    // stamped 25 hours ago gives 90,000,000 and is stale.
                    long age = currentTime - dataTimestamp;
                    // Data older than maxAge, or dated in the future, counts as stale
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to get the separate NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null playlists and null or empty names fail at once with ERROR_SAVING and an error broadcast
     * carrying the name. Otherwise the store writes the file and PLAYLIST_SAVED is sent, and an
     * IOException falls through to the same error path as invalid input.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistStore(playlist);
        if (fileTask != null) {
            try {
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(
                                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                                fileName);
                sendBroadcast(broadcast);
                // Returning here skips the error path below, which runs only after a failed save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the STATUS preference together; commit writes synchronously, so the
     * value is stored before any broadcast that follows and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.sytabex.musikpopsunda.Audio272168.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone here; any other pending or running store is marked
        // cancelled, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filePath = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
            // The default, 24 * 3600 * 1000 = 86,400,000 ms, is one day and still fits in an int
            // before widening to long.
            long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

            // A missing or empty path fails before any file access.
            if (filePath == null || "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
                return;
            }

            Playlist playlist = loadPlaylist(filePath, maxAge);

            // Checked after the load, so a cancel that arrives during loading overrides whatever
            // status loadPlaylist set, even a successful one.
            if (cancelled || (fileTask != null && fileTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePath, null);
                return;
            }

            // The STATUS extra lets receivers tell a stale, missing or unreadable file apart.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(
                                "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS",
                                status.name())
                        .putExtra(
                                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                                filePath);
                sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                broadcast
                        .putExtra(
                                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                                filePath);
                sendBroadcast(broadcast);
            }
        } else if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works from whatever LOAD, EXPAND or setCurrentPlaylist last stored; with none
            // there is nothing to expand.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion so error broadcasts name the source playlist even after
            // currentPlaylist changes.
            String sourcePlaylistTitle = sourcePlaylist.title;

            // All four ids must name string arrays; the default 0 names no resource, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filePath = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
            // A null path still passes this test when the flag is set; savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filePath) &&
                            intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist playlist = null;

            // Unlike LOAD, EXPAND checks the flag before doing any work, and checks the expander's
            // own cancel state again after building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.title);
                return;
            } else if (sourcePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.title);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expandTask.author = sourcePlaylist.author;
                        expandTask.description = sourcePlaylist.description;
                        expandTask.category = sourcePlaylist.category;
                        expandTask.image = sourcePlaylist.image;
                        playlist = expandTask.
                                expand(files, titles, descriptions, trackTypes).
                                build();
                    }
                }
            }

            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistTitle);
                return;
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistTitle);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction(
                                "com.sytabex.musikpopsunda.Audio272168.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                        .addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast; the title, not the id, is sent
                // in the PLAYLIST_ID extra.
                currentPlaylist = playlist;
                broadcast
                        .putExtra(
                                "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.title);
                sendBroadcast(broadcast);
            }

            // Saving comes after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filePath);
            }
        } else if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.SAVE"
                .equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"));
        } else if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * CANCEL reaches tasks that are already running. The CANCEL intent is still queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.sytabex.musikpopsunda.Audio272168.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any task still pending or
                // running, except a store while the status is SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
