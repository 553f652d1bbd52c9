/*
 * Runs load, expand and save requests for a playlist one intent at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. A load reads a PlaylistStore from the
 * named file and checks its timestamp against a maximum age; if the file is fresh, the result goes
 * into the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist with it and can then save it; a save writes
 * currentPlaylist to a file. Every state change goes through setStatus, which keeps the status in
 * a volatile field and also commits it to shared preferences, so the static getStatus helpers can
 * read it from any context. Cancel requests are handled in onStartCommand on the calling thread
 * before the intent is queued, so they can flag and stop work that is already running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio272130_PlaylistManager loads, expands, and saves data from and to
 * some underlying playlist storage. The service is
 * single-threaded.
 * 
 * Results are reported via broadcasts. Clients may receive and react to the following broadcasts:
 * <ul>
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.ERROR
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_LOADED
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_SAVED
 * </ul>
 * 
 * 
 * Clients may trigger the following actions:
 * <ul>
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.LOAD
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.EXPAND
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.SAVE
 * <li>com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.CANCEL
 * </ul>
 */
public class Audio272130_PlaylistManager extends IntentService {

    /**
     * intent action to initiate loading of playlist data
     */
    private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.LOAD";
    /**
     * intent action to initiate expansion of loaded
     * playlist data
     */
    private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.EXPAND";
    /**
     * intent action to initiate saving of a playlist
     */
    private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.SAVE";
    /**
     * intent action to cancel loading, expanding, or saving of a playlist
     */
    private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.CANCEL";
    /**
     * intent extra; file name of the playlist to load or save
     */
    private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * intent extra; maximum age of the stored playlist, in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * intent extra; id of the string array resource listing the files
     * to include when expanding
     */
    private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    /**
     * intent extra; id of the string array resource listing the track titles
     */
    private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * intent extra; id of the string array resource listing the track descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * intent extra; id of the string array resource listing the track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * intent extra; if true, the expanded playlist is saved after
     * expanding, to the file given by EXTRA_FILENAME
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * intent extra; status of the load, expand, or save operation
     */
    private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    /**
     * intent extra; id of the playlist we were trying to expand
     */
    private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the shared-preferences file that holds the last status under the key STATUS;
     * setStatus writes it and getStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.sytabex.musikpopsunda.Audio272130.PlaylistManager";

    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for the current or latest load or save; loadPlaylist and savePlaylist each replace it,
     * and onStartCommand or onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Expander built by the latest expand request, kept here so a cancel can reach it while it
     * runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and checked by the load and expand branches; a new service
     * instance starts with it false.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared across the process: the last one loaded or expanded, or one set through
     * setCurrentPlaylist; the expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService needs a name for its worker thread; the constructor takes no arguments because
     * Android creates the service.
     */
    public Audio272130_PlaylistManager() {
        super("Audio272130_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than an instance field, so callers that hold only a
     * context can query it; returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while the persisted status says a load or an expand is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Plain static write with no locking; onHandleIntent also replaces this value on the worker
     * thread after a load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is still loading is marked cancelled when the service is destroyed, but
        // while the status is SAVING the store is left alone so the write can finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // An expander that is still running or pending is cancelled as well.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A load needs a non-empty file name; the maximum age defaults to one day when the
            // extra is absent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself and returns a playlist only in the FRESH
                    // case; a store that is cancelled or fails leaves the status at LOADING and
                    // the result null.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load is reported as cancelled when the cancel flag is set, the store
                    // reports cancelled, or an earlier expander was cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers can read it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    } else {
                        // Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        Intent result = new Intent();
                        result.setAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                } else {
                    // A null or empty file name is reported as an error without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                Resources resources = null;
                // Reads the shared playlist once into a local, so the rest of the expansion works
                // on one base.
                Playlist base = currentPlaylist;
                String saveFile = null;
                Playlist expanded = null;
                int fileListId, titleListId, descriptionListId, trackTypeListId;
                String[] titles, files, descriptions, trackTypes;
                int dummyId = 0;

                if (base != null) {
                    String baseId = base.id;
                    // Each of the four resource ids falls back to 0 when its extra is absent.
                    fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, dummyId);
                    titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, dummyId);
                    descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, dummyId);
                    trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, dummyId);
                    saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a file name that is not empty; a
                    // null name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null && null != (resources = getResources())) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (playlistExpander != null) {
                            /* expand the playlist */
                            files = resources.getStringArray(fileListId);
                            titles = resources.getStringArray(titleListId);
                            descriptions = resources.getStringArray(descriptionListId);
                            trackTypes = resources.getStringArray(trackTypeListId);
                            // Copies the base settings so the expanded playlist keeps the same
                            // description, category, author and image.
                            playlistExpander.description = base.description;
                            playlistExpander.category = base.category;
                            playlistExpander.author = base.author;
                            playlistExpander.image = base.image;
                            // The four arrays go to expand in this order, and build produces the
                            // playlist that replaces currentPlaylist below.
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked first, so an expansion cancelled midway is reported
                    // as cancelled even if it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent result = new Intent();
                            result.setAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as in the load branch.
                            currentPlaylist = expanded;
                            result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(result);
                        }
                        // Saving comes after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then a saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // There is no loaded playlist to expand from.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; a null playlist or a missing file name
                // gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio272130_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            return;
        } else {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Runs on the main thread for every start request before the intent is queued, so a cancel
        // takes effect while an earlier request is still inside onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(action = intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any store or expander that is still
            // running.
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file into a new store held in playlistFile so a cancel can reach it, then converts
     * the store to a Playlist only if it is within the age limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A store that is cancelled or fails without throwing leaves the result null and the
                // status unchanged.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // A maximum age of zero or less turns the age check off, and any file that was
                    // read counts as fresh.
                    if (maxAgeMillisecs > 0) {
                        long age = now - playlistFile.timestamp;
                        // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                        // ago is STALE; a timestamp later than now gives a negative age and is
                        // STALE too.
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            p = playlistFile.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        p = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to set NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes the playlist through a new store, then sets SAVED and broadcasts PLAYLIST_SAVED with
     * the file name; invalid arguments or an IOException give ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent result;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well because the expand branch calls this method without going
        // through the save branch.
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistFile while the status is SAVING; onDestroy checks that status and does
        // not cancel the write.
        playlistFile = new Playlist.PlaylistStore(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            result = new Intent();
            result.setAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus sees the new value before
     * any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEd;

        prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && (prefsEd = prefs.edit()) != null) {
            prefsEd.putString("STATUS", status.name());
            prefsEd.commit();
        }
    }

    /**
     * Callers set the status first, because its name goes into the broadcast and tells receivers
     * which step failed, for example CANCELLED_LOADING or ERROR_SAVING; the file name and playlist
     * id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent result = new Intent();

        result.setAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            result.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }

}
