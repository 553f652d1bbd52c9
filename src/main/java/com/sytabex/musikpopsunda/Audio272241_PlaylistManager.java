/*
 * Runs playlist work one request at a time on the IntentService worker thread. It can load a saved
 * playlist from a PlaylistStore file, expand the current playlist with track data taken from
 * string-array resources, and save that playlist back to a file. Each outcome goes out as a
 * broadcast with CATEGORY_DEFAULT. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll it through the static helpers. The
 * static currentPlaylist passes the playlist from step to step: a successful LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a playlist loaded or set
 * beforehand. Cancel requests skip the queue and set flags that the worker checks after its long
 * calls.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistStore;
import com.sytabex.musikpopsunda.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272241_PlaylistManager extends IntentService {

    /**
     * ID_API names the private SharedPreferences file, and PREF_STATUS is the key that holds the
     * status enum's name.
     */
    private static final String ID_API = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by broadcastError and onDestroy; other components see
     * only the copy persisted by setStatus.
     */
    private volatile PlaylistStatus status = 
        PlaylistStatus.UNKNOWN;
		
    /**
     * store and expander hold the task the worker is running, so the main thread can cancel it.
     * Volatile makes the worker's assignments visible to onStartCommand and onDestroy, and lets
     * the cancelled flag set on the main thread reach the worker.
     */
    private volatile PlaylistStore store;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;

    /**
     * Shared by every instance of the service and by callers of getCurrent and setCurrent, so it
     * outlives each service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
	
    public Audio272241_PlaylistManager() {
        super("Audio272241_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; a value of zero or less turns off the age check in
                // loadFromStore.
                long maxAgeMilliSecs = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING, before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadFromStore(filename, maxAgeMilliSecs);
                // Cancellation is checked only after the load returns, so a cancel that arrives
                // mid-load gives CANCELLED_LOADING and an error broadcast even if a playlist was
                // read.
                if (cancelled || 
                    (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a cancelled, stale or
                            // failed load leaves the previous playlist in place for EXPAND and
                            // SAVE.
                            currentPlaylist = loaded;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadFromStore recorded, for example STALE or
                        // NOT_FOUND.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist result = null;
                // Read once into a local, so a setCurrent call from another thread during
                // expansion cannot swap the playlist partway through.
                Playlist toExpand = currentPlaylist;
				
                if (toExpand != null) {
                    String id = toExpand.id;
                    // All four ids must name string arrays; the default 0 is not a valid resource
                    // id, and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name; a null filename passes the
                    // empty check, and saveToStore then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                    // A cancel that arrived before this request was dequeued stops it here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    else if (toExpand != null) {
                        Resources res = getResources();						
                        if (res != null) {
                            expander = new PlaylistExpander
                                (toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // Metadata is copied from the current playlist onto the expander,
                                // while the track data comes from the four resource arrays passed
                                // to expand.
                                expander.description = toExpand.description;
                                expander.image = toExpand.image;
                                expander.author = toExpand.author;
                                expander.category = toExpand.category;
                                result = expander.expand
                                    (files, titles, descrs, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // An expander.cancel() from onStartCommand or onDestroy shows up here as
                    // CANCELLED_EXPANDING, even when build returned a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast is sent, so a receiver that calls getCurrent sees the
                                // new one.
                                currentPlaylist = result;
                                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                sendBroadcast(i);
                            }
                            // Saving follows the EXPANDED broadcast; saveToStore then moves the
                            // status to SAVING and on to SAVED or ERROR_SAVING, with its own
                            // broadcast.
                            if (save) {
                                saveToStore(result, filename);
                            }
                        }
                    }
                }
                else {
                    // No playlist was loaded or set, so there is nothing to expand; the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, saveToStore reports
                // ERROR_SAVING.
                saveToStore(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, outside the intent queue.
                cancelled = true;
                // Stops whichever store or expander the worker is using; either may be null if no
                // task has started yet.
                if (store != null) {
                    store.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service without waiting for the queue to drain;
                // super.onStartCommand still queues this intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the store is left alone, so shutting down does not flag a write in
        // progress; a load that is still running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING){
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
     * Every other outcome except cancelled or failed records a status explaining why.
     */
    private Playlist loadFromStore(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward staleness.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    // cancelled or failed
                }
                else {
                    long staleness = now - store.timestamp;
                    // A timestamp in the future, which gives a negative staleness, also counts as
                    // stale. With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms
                    // ago gives 90,000,000 > 86,400,000, so the status is STALE and the method
                    // returns null.
                    if (maxAgeMillis > 0L && (staleness < 0L || staleness > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void saveToStore(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces the field, so onStartCommand and onDestroy act on this save.
            store = new PlaylistStore(toSave);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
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
     * The field is set first so that broadcastError, which reads it, reports the new value. commit
     * writes synchronously on the worker thread, so readStatus in another component sees the
     * change before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences
            (ID_API, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(PREF_STATUS, value.name());
                e.commit();
            }
        }
    }

    static Playlist getCurrent() {
        return currentPlaylist;
    }

    static void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences
            (ID_API, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String name = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than the service field, so they work from any
     * context whether or not the service is running; the stored value stays as last written after
     * the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

	
    /**
     * One error action serves every failure, so receivers tell them apart by the status extra; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
}
