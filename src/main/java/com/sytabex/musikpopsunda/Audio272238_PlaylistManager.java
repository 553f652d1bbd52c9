/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static helpers can report progress to any
 * ContextWrapper without a service instance. The resulting playlist is kept in a static field that
 * getPlaylist returns. Each outcome is announced by a broadcast carrying the filename, playlist id
 * or status name. CANCEL is acted on in onStartCommand, on the main thread, by setting volatile
 * flags and cancelling the active store or expand task; the worker checks these after each task
 * returns.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272238_PlaylistManager extends IntentService {

    // ACTIONS

    public static final String ACTION_LOAD =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.CANCEL";


    // EXTRAS

    public static final String EXTRA_FILENAME =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";


    // BROADCAST ACTIONS TO SEND

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR =
        "com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.ERROR";


    /**
     * Shared by every instance in the process. LOAD and EXPAND replace it only on success, and
     * before their broadcast is sent, so receivers calling getPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy,
     * on the main thread, read or set them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean        cancelled = false;

    private volatile Playlist.PlaylistStore    storageTask;
    private volatile Playlist.PlaylistExpander expandTask;


    public Audio272238_PlaylistManager() {
        super("Audio272238_PlaylistManager");
    }


    /*package*/ static final Playlist getPlaylist() {
        return currentPlaylist;
    }


    /*package*/ static final PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.sytabex.musikpopsunda.Audio272238.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /*package*/ static final void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /*package*/ static final boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /*package*/ static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    /*package*/ static final boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A running save is left to finish, because the store task is only marked cancelled when
        // the status is not SAVING. Expansion is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING &&
            storageTask != null &&
            (storageTask.isPending() || storageTask.isRunning())) {
            storageTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expandTask != null &&
            (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    // ************************************************************
    // ** IntentService METHODS
    // ************************************************************

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86,400,000 ms, which is 24 hours. A value of 0 or
                // below turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a returned playlist: if any of the three cancel
                    // signals is set, the load is reported as CANCELLED_LOADING through an error
                    // broadcast.
                    if (cancelled ||
                        (storageTask !=null && storageTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // The status is already FRESH here, set by loadPlaylist, so this
                                // broadcast needs only the filename.
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            // A null playlist means the file was stale, missing or unreadable. The
                            // status name, for example STALE or NOT_FOUND, tells receivers which.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that a previous LOAD or EXPAND left in the
                // static field. With none, the outer else reports ERROR_EXPANDING with no id.
                final Playlist playlist         = currentPlaylist;

                if (playlist != null) {
                    final String   playlistId       = playlist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    final int      filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int      titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int      descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int      trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String   filename         = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename still passes here, and savePlaylist then reports ERROR_SAVING
                    // after the EXPANDED broadcast.
                    final boolean  saveAfterExpand  = (!"".equals(filename) &&
                                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist       newPlaylist      = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expandTask != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's id, title,
                                // description, author, category and image; only the track list
                                // comes from the resources.
                                expandTask.description = playlist.description;
                                expandTask.author = playlist.author;
                                expandTask.category = playlist.category;
                                expandTask.image = playlist.image;
                                newPlaylist = expandTask
                                              .expand(files, titles, descriptions, trackTypes)
                                              .build();
                            }
                        }
                    }

                    // This is checked after expand returns, because a CANCEL arriving meanwhile
                    // calls expandTask.cancel() from onStartCommand.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before broadcasting, so receivers reading
                            // getPlaylist get the expanded one; the broadcast itself carries only
                            // its id.
                            currentPlaylist = newPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(bcastIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread as the intent arrives, so it can reach a load or
            // expansion already running on the worker. super.onStartCommand still queues the
            // CANCEL intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark this load cancelled
        // while load() runs.
        storageTask = new Playlist.PlaylistStore();

        if (storageTask != null) {
            try {
                final long started = System.currentTimeMillis();
                storageTask.load(this, filename);
                // A cancelled or failed load that throws nothing leaves the status at LOADING and
                // returns null.
                if (!storageTask.isCancelled() && !storageTask.isFailed()) {
                    // Example with the default maxAge of 86,400,000 ms: a file stamped 10 hours
                    // before started has an age of 36,000,000 and is FRESH. At 25 hours the age is
                    // 90,000,000, so the result is STALE with a null playlist.
                    final long age = (started - storageTask.timestamp);

                    // a negative age (file newer than now) is treated as stale too
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storageTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // A missing file gets its own status, NOT_FOUND, so callers can tell it apart from
                // a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Any path that does not reach the successful return falls through to the ERROR_SAVING
     * broadcast: a null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist and replaces storageTask, so a later CANCEL marks
            // this save cancelled.
            storageTask = new Playlist.PlaylistStore(playlist);
            if (storageTask == null) {
                return;
            }

            try {
                storageTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * getStatus call from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        status = nextStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.sytabex.musikpopsunda.Audio272238.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            Editor sharedPrefsEditor = sharedPreferences.edit();

            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", nextStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }


    /**
     * Sends the current status name so receivers can tell the CANCELLED_ statuses apart from the
     * ERROR_ statuses. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(bcastIntent);
    }

}
