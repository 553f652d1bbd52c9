/*
 * Runs playlist work off the main thread as an IntentService that handles load, expand and save
 * requests one at a time from its queue, and reports each outcome to listeners by broadcast. A
 * loaded or expanded playlist is kept in a process-wide static field. Expand and save operate on
 * that field, and receivers read it through getCurrentPlaylist, because the broadcasts carry only
 * a filename or playlist id. Every status change is also written to shared preferences, so other
 * components can ask whether loading, expanding or saving is under way without holding this
 * service. Cancel requests are caught in onStartCommand on the main thread and reach the worker
 * through volatile flags and the store and expander objects it is currently using.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272073_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent to listeners, all with the default category; ERROR carries
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.ERROR";
    /**
     * Intent actions this service accepts; CANCEL is acted on in onStartCommand and does nothing
     * in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the shared preferences file, and the key under which setStatus stores the status
     * enum's name and getStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Store and expander of the current job, replaced for each job; they are volatile because
     * onStartCommand and onDestroy read them on the main thread to cancel work running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set by this instance; broadcasts copy its name into EXTRA_STATUS, so setStatus
     * must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here, so a later LOAD, or an EXPAND with a current
     * playlist, handled by the same service instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * Shared across the process: LOAD and EXPAND replace it on success, EXPAND and SAVE read it,
     * and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is fresh enough; otherwise it returns null and the
     * status says why (STALE, NOT_FOUND or ERROR_LOADING). If the store ends cancelled or failed
     * without throwing, the status is left as the caller set it. A max age of zero or less accepts
     * any age. With the default of 86,400,000 ms, a file stored 25 hours ago has a staleness of
     * 90,000,000 ms and is STALE. A timestamp in the future gives a negative staleness and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long stalenessTimeAllowedMillis) {
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    long storedWhenMillis = this.playlistStore.timestamp;
                    long staleness = currentMillis - storedWhenMillis;
                    if (stalenessTimeAllowedMillis <= 0L || (staleness >= 0L && staleness <= stalenessTimeAllowedMillis)) {
                        playlist = this.playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // older than the allowed age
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

    /**
     * Reads the stored status, so any component with a context can query it without the service
     * running; returns UNKNOWN when nothing has been stored yet and otherwise maps the stored name
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
            String statusStr = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file, sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     * A null playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
     * sends an error broadcast carrying the filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // tell listeners that the playlist was saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Records the status in the field and in shared preferences; commit writes synchronously, so a
     * getStatus call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the failing status first;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ERROR);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(notLoadedIntent);
    }

    /**
     * These helpers read the stored status, so they reflect the last status written by any
     * instance of this service, even one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio272073_PlaylistManager() {
        // The name given here is used for the worker thread that runs onHandleIntent.
        super("Audio272073_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a store that is still running or pending unless a save is in progress, so a save is
     * left to finish; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status goes to LOADING before anything else, so callers polling
                // isLoadingOrExpanding see the job at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, a playlist older than 24 hours (86,400,000 ms) is treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING rather than as
                    // not loaded.
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // tell listeners that the playlist was not loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the store failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                    else {
                        // tell listeners that the playlist was loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get only the filename and read the playlist through
                        // getCurrentPlaylist, so the field is set before the broadcast goes out.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus four string-array resources
                // whose ids come from the intent's extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra asks for it and the filename is not
                    // empty. A null filename still passes this check, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources rsrcs = getResources();
                        if (rsrcs != null) {
                            // The expander starts from the current playlist's id and title; the
                            // lines below hand it the description, category, author and image, and
                            // then it is given the four arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = rsrcs.getStringArray(filesResId);
                                String[] titles = rsrcs.getStringArray(titlesResId);
                                String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.image = playlist.image;

                                Playlist.PlaylistExpander.PlaylistWorker playlistWorker = this.playlistExpander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistWorker.build();
                            }
                        }
                    }

                    // A cancel that arrived during expansion takes precedence over any result that
                    // was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // tell listeners that the playlist was expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the new playlist replaces the shared one before
                        // listeners are told its id.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(expandedIntent);

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so listeners may see EXPANDED and then SAVED or an error
                            // for the same job.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                ; // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * job already running in onHandleIntent. It sets the flag, marks the store cancelled, cancels
     * the expander and stops the service. The intent is still passed on and later reaches
     * onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
