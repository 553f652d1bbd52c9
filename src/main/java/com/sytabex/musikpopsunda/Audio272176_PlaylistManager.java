package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a worker thread.
 * The current status is kept in the shared preferences and results are sent as broadcasts.
 */
public class Audio272176_PlaylistManager extends IntentService {

    /**
     * Every broadcast also carries CATEGORY_DEFAULT, so receivers must filter on both the action
     * and that category.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Only code in this class can refer to these action and extra keys, so the intents that use
     * them are built here.
     */
    private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The status lives in its own private preferences file under the key STATUS, so the static
     * readers work from any context without a service instance.
     */
    private static final String PREFERENCES_NAME = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and read on the worker thread. It is never reset
     * in this class, so every later load or expand in this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;


    /**
     * Gets the currently loaded playlist. If a background thread or service is currently loading
     * or expanding a playlist, then the returned value may change in a subsequent call.
     * @return The currently loaded core playlist, or null if no playlist has been successfully
     * loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the current status of the playlist manager.
     * @param wrapper The context of the requesting object.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned until some instance has written a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist A reference to the playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks if the playlist manager is currently expanding.
     * @param wrapper The context of the requesting object.
     * @return True if the playlist manager is currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the preference store on every call, so it reflects the last status written by any
        // service instance.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding.
     * @param wrapper The context of the requesting object.
     * @return True if the playlist manager is currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently saving or expanding.
     * @param wrapper The context of the requesting object.
     * @return True if the playlist manager is currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Instantiates a new playlist manager task
     */
    public Audio272176_PlaylistManager() {
        super("Audio272176_PlaylistManager");
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is being stopped or cancelled. Any objects that may be loading,
     * expanding, or saving are attempted to be shut down.
     */
    @Override
    public void onDestroy() {
        // saving isn't cancellable
        if (status != PlaylistStatus.SAVING) {
            // Cancellation is signalled only through the store's state field. The load path checks
            // isCancelled after load returns.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Called last so the flags above are set before IntentService shuts down its worker.
        super.onDestroy();
    }

    /**
     * Called by the framework when a new Intent needs to be processed. This method runs on a
     * separate worker thread.
     * @param intent The Intent came from the framework indicating the action to perform on this
     *               service. The valid actions are loading a playlist from storage, expanding
     *               the current playlist from resource arrays and saving the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;
        Playlist expandedPlaylist;
        String filename;
        String playlistId;
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] tracks;
        String action;
        int filesResId;
        int titlesResId;
        int tracksResId;
        int descriptionsResId;
        boolean saveAfterExpanding;

        // A null intent is ignored and no status is written.
        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written before the work starts so callers polling isLoadingOrExpanding see
                // LOADING for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                loadedPlaylist = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms (24 × 60 × 60 × 1000, one day). Zero or a negative
                // value means no age limit in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result, so even a loaded playlist is dropped. A
                    // cancelled expander left over from an earlier expand request also counts
                    // here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            iBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(iBroadcast);
                        }
                    } else {
                        // EXTRA_STATUS carries whatever loadPlaylist wrote (NOT_FOUND, STALE,
                        // ERROR_LOADING), or LOADING if it wrote nothing.
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        iBroadcast.putExtra(EXTRA_STATUS, status.name());
                        iBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(iBroadcast);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist, so a load must have succeeded first.
                // Otherwise ERROR_EXPANDING is broadcast with no id.
                writeStatus(PlaylistStatus.EXPANDING);
                expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for the default of 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves the flag as sent,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (
                        "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel that arrived before this intent was dequeued skips expansion
                    // entirely.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // A new expander is created for each request with the current id
                                // and name. The lines below copy the remaining metadata onto it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    tracks = resources.getStringArray(tracksResId);
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.image = playlist.image;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    expandedPlaylist = expander.
                                            expand(files, titles, descriptions, tracks).build();
                                }
                            }

                        }
                    }
                    // Checked after build, so a cancel that arrives during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written and broadcast before saving, so receivers get the
                        // expanded playlist even if the save then fails. The status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(iBroadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist turns this into
                // ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when the service is started. Any requests to cancel the current task are caught
     * and performed.
     * @param intent The Intent supplied to android.content.Context.startService(Intent),
     *               as given. This may be null if the service is being restarted after
     *               its process has gone away, and it had previously returned anything except
     *               START_STICKY_COMPATIBILITY.
     * @param flags Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY,
     *              or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start. Use with
     *                stopSelfResult(int).
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here on the main thread because IntentService queues intents, and
        // onHandleIntent would see it only after the running work had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from storage.
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillis The maximum age in milliseconds which the loaded playlist can be
     *                     considered fresh.
     * @return The loaded playlist if it was found.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Load playlist and update status to either fresh or stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed or cancelled load writes no status here, which leaves LOADING in place.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file stamped 25 hours ago,
                    // the age is 90,000,000 ms, so the playlist is STALE. A future timestamp (age
                    // < 0) is also stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only fresh playlists are converted. A stale one is read but null is
                        // returned.
                        playlist = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }

    /**
     * Saves a playlist to storage.
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see the store that is saving.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);

                Intent iBroadcast = new Intent();
                iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                iBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(iBroadcast);
                // Returns so that success skips the error path below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the playlist manager status to the preference store.
     */
    private void writeStatus(PlaylistStatus status) {
        // The in-memory copy is updated first so broadcasts built right after carry the new
        // status.
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error state.
     * @param filename The optional filename that is passed to the listeners.
     * @param playlistId The optional playlist id that is passed to the listeners.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last written status, so writeStatus must be called before broadcasting an
        // error.
        iBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            iBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(iBroadcast);
    }

}
