/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. It keeps the resulting playlist in a static field that other components read and replace
 * through getCurrentPlaylist and setCurrentPlaylist. Each phase records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences under "STATUS", so any context can poll
 * progress through getStatus and the is* helpers. Results go out as broadcasts: loaded, not
 * loaded, expanded, saved or error. EXPAND works on whatever playlist is current, so a load or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it can reach work already running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272121_PlaylistManager
        extends IntentService
{
    /**
     * The name given to the superclass becomes the name of the worker thread that runs
     * onHandleIntent.
     */
    public Audio272121_PlaylistManager()
    {
        super("Audio272121_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel a running store operation, unless a save is in progress.

        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isRunning() || playlistStore.isPending()))
        {
            // The store is cancelled by writing its state field directly, the same way
            // onStartCommand does it.
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; a value of zero or less turns off the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty name fails at once; broadcastError leaves out the FILENAME
                // extra only when the name is null.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the load has finished is still reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        // Playlist was successfully loaded.

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sendBroadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist; the status stays FRESH, as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Nothing usable was loaded; report the current status.

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries what loadPlaylist left, such as STALE for a
                        // file older than the max age or NOT_FOUND; a failed store without an
                        // exception leaves LOADING.
                        broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot of the static field is taken so that the whole expansion works
                // on one playlist, even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio272121_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    // The old id is kept so that cancel and error broadcasts can name the playlist
                    // that was being expanded.
                    String oldPlaylistId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off; a null name still reads the extra, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(fileName) 
                            ? false 
                            : intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // This catches a CANCEL that arrived before expansion started, since the
                    // cancelled flag set in onStartCommand is never cleared.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand is running.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // Author, category, description and image are copied from the
                                // current playlist so the expanded playlist keeps them.
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;
                                // The four string arrays come from the resource ids in the intent
                                // extras; build turns the expanded data into a new Playlist.
                                playlist = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over any playlist that build returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, oldPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // Expanding was successful.

                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast goes out, so receivers that look up PLAYLIST_ID read
                            // the new one.
                            Audio272121_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving runs on the same worker thread, after the expanded broadcast;
                            // savePlaylist moves the status to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, oldPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if there is none, or the file name is
                // missing, savePlaylist broadcasts ERROR_SAVING.
                Playlist playlist = Audio272121_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, fileName);
            }
            else if ("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing here.
                // onStartCommand actually handles cancellation.
            }
        }
    }

    /**
     * Static accessors that share the current playlist with any caller in the process, independent
     * of the service's lifetime.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context even when no service
     * instance exists; it returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper callerContext)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = callerContext.getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272121.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                value = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper callerContext)
    {
        boolean result = false;
        PlaylistStatus currentStatus = getStatus(callerContext);
        if (currentStatus == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * True while the last recorded status is LOADING or EXPANDING; it relies on the persisted
     * value, not on a running thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper callerContext)
    {
        boolean result = false;
        PlaylistStatus currentStatus = getStatus(callerContext);
        if (currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * True while the last recorded status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper callerContext)
    {
        boolean result = false;
        PlaylistStatus currentStatus = getStatus(callerContext);
        if (currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING)
        {
            result = true;
        }
        return result;
    }

    /**
     * Returns the loaded playlist only if the store neither failed nor was cancelled and the
     * file's age is within the limit; otherwise it returns null, with the reason left in the
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist value = null;

        // The new store replaces the field, so a later CANCEL or onDestroy acts on this load.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading the file does not add
                // to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(
                    this,
                    fileName);
                // A cancelled or failed store leaves value null and the status unchanged, and
                // onHandleIntent then reports the outcome.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
                {
                    // For example, a timestamp 30 minutes old gives an age of 1800000 ms, which is
                    // within 86400000, so the result is FRESH; a timestamp in the future gives a
                    // negative age and STALE.
                    long playlistAge = currentTimeMillis - playlistStore.timestamp;

                    if (maxAgeMillisecs <= 0 ||
                        (playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
                    {
                        value = playlistStore.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return value;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null &&
            fileName != null &&
            !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // SAVING is set before this store exists, so onDestroy will not cancel it.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, fileName);

                    // Saving was successful.

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // The return skips the shared error path below.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        // This is reached for a null playlist, a null or empty file name, or an IOException during
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The STATUS extra is read from the status field, so callers set the failure status first.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so getStatus called from another context right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.sytabex.musikpopsunda.Audio272121.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        "STATUS",
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This runs on the main thread when an intent arrives, so CANCEL can reach a load or expand
     * already running in onHandleIntent. The intent is still passed to super and queued, and
     * onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272121.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any store or expander not yet
                // stopped, unless a save is in progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with the rest of the
     * process.
     */
    private static Playlist currentPlaylist;
}
