package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a background
 * worker thread.
 * * Also provides static methods to check current status of its worker thread and allow
 * callers to determine whether and when to invoke operations.
 * * Allows calling thread to send intents to cancel any running operation
 * * Broadcasts Intents that inform clients of completion of operations and of errors
 * * Remembers status in a {@link SharedPreferences} so that consumers of this service
 * will know what its worker thread is doing.
 */
public class Audio272256_PlaylistManager extends IntentService {
    /**
     * action string used by LOAD intent
     */
    public static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.LOAD";
    /**
     * action string used by SAVE intent
     */
    public static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.SAVE";
    /**
     * action string used by EXPAND intent
     */
    public static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.EXPAND";
    /**
     * action string used by CANCEL intent
     */
    public static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.CANCEL";
    /**
     * name of extra in EXPAND that holds the flag specifying whether we should save the playlist
     * after expanding it
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * name of extra in EXPAND that holds resource id of the string array containing the list of
     * filenames for the playlist to be expanded
     */
    public static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    /**
     * name of extra in EXPAND that holds resource id of the string array containing the list of
     * titles for the playlist to be expanded
     */
    public static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * name of extra in EXPAND that holds resource id of the string array containing the list of
     * descriptions for the playlist to be expanded
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * name of extra in EXPAND that holds resource id of the string array containing the list of
     * track types for the playlist to be expanded
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * name of extra in ERROR broadcast that holds status of Playlist thread
     */
    public static final String EXTRA_PLAYLIST_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    /**
     * name of extra in ERROR broadcast that holds the id of the playlist that was being processed
     * when the error occurred
     */
    public static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * name of extra in ERROR broadcast that holds the filename of the playlist that was being
     * processed when the error occurred
     */
    public static final String EXTRA_PLAYLIST_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * name of extra in LOAD intent that holds the maximum age in milliseconds of a loadable Playlist
     */
    public static final String EXTRA_PLAYLIST_MAX_AGE = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * name of extra in PLAYLIST_LOADED broadcast that holds the filename of the Playlist that was loaded
     */
    public static final String EXTRA_LOADED_PLAYLIST_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * name of extra in PLAYLIST_EXPANDED broadcast that holds the id of the Playlist that was expanded
     */
    public static final String EXTRA_SAVED_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * name of extra in PLAYLIST_SAVED broadcast that holds the filename of the Playlist that was saved
     */
    public static final String EXTRA_SAVED_PLAYLIST_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * name of action for broadcast when a Playlist is successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * name of action for broadcast when a Playlist is successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * name of action for broadcast when a Playlist is successfully saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * name of action for broadcast when a Playlist is not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * name of action for general purpose error broadcast
     */
    public static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.ERROR";

    /**
     * name of {@link SharedPreferences} that we will use to let calling thread know what state its
     * worker thread is in.
     */
    private static final String PREFERENCES_PLAYLIST_STATUS = "com.sytabex.musikpopsunda.Audio272256.PlaylistManager";
    /**
     * name of {@link SharedPreferences} entry for remembering current status of playlist
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * The current status of the PlaylistManager's worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * flag to tell all running operations to cancel
     */
    private volatile boolean cancelled;
    /**
     * the {@link Playlist.PlaylistStore} used internally by this Service
     */
    private volatile Playlist.PlaylistStore storage;
    /**
     * the {@link Playlist.PlaylistExpander} used internally by this Service
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The Playlist in memory that is currently being accessed by this Service's worker thread.
     */
    private static Playlist currentPlaylist;

    // accessors for currentPlaylist
    static Playlist getCurrentPlaylist() {
        // Static, so a playlist set by one service instance is still there for EXPAND or SAVE
        // handled by a later instance while the process lives.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // status queries backed by the SharedPreferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value setStatus stores, and returns UNKNOWN until a status has been stored.
        // The stored text must be a PlaylistStatus constant name or valueOf throws
        // IllegalArgumentException, so renaming a constant breaks values already stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PLAYLIST_STATUS,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus
                    .UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here too, because an expand replaces the current playlist just as a
        // load does.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here too, because an EXPAND with the save flag set ends by writing the
        // playlist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio272256_PlaylistManager() {
        super("Audio272256_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the calling thread, not the worker. IntentService handles queued intents
        // one at a time, so a CANCEL seen only in onHandleIntent would wait for the running job to
        // finish.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this to false, so later LOAD and EXPAND requests in this service
            // instance also report a cancel.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any store or expander that is
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 86400000L);
                // A null or empty filename reports ERROR_LOADING without reading anything. A
                // maxAge of zero or less turns off the age check in loadPlaylist.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the read, from all three sources. The expander
                    // may be left over from an earlier EXPAND in this service instance.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, fresh load replaces the current playlist. The
                            // status stays FRESH, as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_LOADED_PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        broadcast(BROADCAST_PLAYLIST_NOT_LOADED, status, filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once, so every field below comes from the same playlist
                // even if the static is replaced meanwhile.
                Playlist source = currentPlaylist;
                String id = null;
                Resources res;
                String filesFilename = null;
                boolean save = false;
                if (source != null) {
                    id = source.id;
                    // All four ids are required. The default 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filesFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    save = !"".equals(filesFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null && (res = getResources()) != null) {
                        // The expander is kept in the field so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(source.id, source
                                .title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // Fields that the constructor does not take are copied from the source
                            // playlist.
                            expander.description = source.description;
                            expander.category = source.category;
                            expander.author = source.author;
                            expander.image = source.image;
                            playlist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // A cancelled expand never replaces the current playlist, even if it returned
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_SAVED_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filesFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // EXPAND needs a current playlist from an earlier LOAD or from
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // This saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store is held in the field so a CANCEL can mark its state while the write runs.
            storage = new Playlist.PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(Audio272256_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_SAVED_PLAYLIST_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, and leaves
     * the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStore();
        if (storage != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                storage.load(Audio272256_PlaylistManager.this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // With maxAge 86400000 (one day) and a file written 25 hours ago, age is
                    // 90000000, so the playlist is STALE. A negative age, from a timestamp in the
                    // future, is also STALE.
                    long age = now - storage.timestamp;
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus value) {
        // broadcastError reads this field, while getStatus in other components reads the stored
        // preference.
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_PLAYLIST_STATUS,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, value.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                // setStatus is only reached from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status parameter hides the field and must not be null. Filename and id go out under the
     * same key strings as the LOADED, SAVED and EXPANDED extras.
     */
    private void broadcast(String action, PlaylistStatus status, String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        // This sends the current status field, so setStatus must run first for the broadcast to
        // carry the right cause.
        broadcast(BROADCAST_ERROR, status, filename, id);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the store is left to finish its write. A CANCEL through
        // onStartCommand still marks it cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage
                .isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
