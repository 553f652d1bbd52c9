/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND and SAVE actions, all
 * built around one static current playlist that other code reads and replaces through the static
 * accessors. Each step records a PlaylistStatus in a volatile field and in shared preferences
 * under "STATUS", so the static getStatus helpers can report progress without holding a service
 * instance. Results go out as broadcasts: loaded, not loaded, expanded, saved, or a generic error
 * that carries the status name. CANCEL is handled in onStartCommand on the main thread before the
 * intent is queued, so it can flag the store or expander that onHandleIntent is still running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272211_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read or cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so their status matches what preferences hold.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so it holds whichever store ran last; CANCEL and
     * onDestroy act on that one.
     */
    private volatile Playlist.PlaylistStore playlistReader;
    /**
     * Set only by a CANCEL command and never cleared in this class, so every later LOAD or EXPAND
     * on the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio272211_PlaylistManager() {
        super("Audio272211_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio272211_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a playlist only if the store finished without being cancelled or failing and its
     * timestamp is recent enough; otherwise it returns null. On cancel or failure no status is set
     * here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistReader = new Playlist.PlaylistStore();

        if (playlistReader != null) {
            try {
                // The time is taken before the read, so time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistReader.load(this, filename);

                if (!playlistReader.isCancelled() && !playlistReader.isFailed()) {
                    long age = now - playlistReader.timestamp;

                    // With the default 86400000, a file saved 2 hours ago has age 7200000 and
                    // becomes FRESH, while one 25 hours old is STALE and yields null. A limit of 0
                    // or less turns the check off, and a timestamp in the future (negative age)
                    // counts as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistReader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, which the caller then puts into the
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed to the same preferences file, and gives
     * UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs = context.getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272211.PlaylistManager",
                MODE_PRIVATE);

        if (mPrefs != null && mPrefs.contains("STATUS")) {
            // The key is known to exist here, so the stored name is what gets parsed, not the
            // default.
            status = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers each read preferences afresh, so they reflect the status committed most
     * recently by any running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers install the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio272211_PlaylistManager.currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a store operation that is still in progress.
        if (status != PlaylistStatus.SAVING && playlistReader != null
                && (playlistReader.isRunning() || playlistReader.isPending())) {
            playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // An expansion still running or pending is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents here one at a time on its worker thread, so load, expand and
        // save never overlap within the service.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.LOAD".equals(action)) {
                // Committed before reading, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                // Default maximum age: one day.
                long maxAgeMillis = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The result is discarded if a CANCEL came in, whether it shows in the flag,
                    // in the store's state, or in an expander cancelled earlier.
                    if (!cancelled && (playlistReader == null || !playlistReader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success; when nothing loads, the
                            // previous playlist stays.
                            Audio272211_PlaylistManager.currentPlaylist = playlist;
                            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bi);
                        } else {
                            Intent bi = new Intent();
                            bi.setAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the store reported failure.
                            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bi);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a fuller playlist from four string-array resources named by
                // extras, keeping id, title, description, category, author and image from the
                // current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist Current_playlist = Audio272211_PlaylistManager.currentPlaylist;

                if (Current_playlist != null) {
                    String listId = Current_playlist.id;
                    final int filesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    Resources res = null;
                    String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                    // Needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancellation is checked before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, Current_playlist.id);
                        return;
                    } else if (Current_playlist != null
                            && (res = getResources()) != null
                            && (playlistExpander = new Playlist.PlaylistExpander(
                            Current_playlist.id, Current_playlist.title)) != null) {
                        // The arrays go to expand in this order: files, titles, descriptions,
                        // track types.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypeResId);
                        // Metadata is set on the same expander object that then builds the
                        // playlist.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = Current_playlist.description;
                        expander.category = Current_playlist.category;
                        expander.author = Current_playlist.author;
                        expander.image = Current_playlist.image;
                        playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }

                    // Cancellation wins: an expander cancelled during expand gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so receivers that call getCurrentPlaylist see it.
                            Audio272211_PlaylistManager.currentPlaylist = playlist;
                            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bi);
                        }

                        // Status then moves EXPANDED, SAVING, and finally SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio272211_PlaylistManager.currentPlaylist, intent
                        .getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"));
            } else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing here
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is busy; the CANCEL intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Immediately set the store state to cancelled.
                if (playlistReader != null) {
                    // Writing the state directly makes the store report cancelled; unlike
                    // onDestroy, this also hits a save in progress.
                    playlistReader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any expansion still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new PlaylistStore and writes it to filename. Success broadcasts
     * PLAYLIST_SAVED; null or empty input, or an IOException, ends in ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistReader lets CANCEL reach this save, while onDestroy leaves it
            // alone because the status is SAVING.
            playlistReader = new Playlist.PlaylistStore(playlist);

            if (playlistReader != null) {
                try {
                    playlistReader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns getStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences mPrefs = getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272211.PlaylistManager", MODE_PRIVATE);

        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must cope with either
     * one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Make sure the broadcast Status corresponds to the Status
        // that was set in the Shared preferences by
        // setStatus()
        Intent bi = new Intent();
        bi.setAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bi.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(bi);
    }
}
