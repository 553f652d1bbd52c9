/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread, reporting each outcome as a broadcast and recording a PlaylistStatus in shared
 * preferences. onHandleIntent dispatches by action to loadPlaylist or savePlaylist, or expands the
 * static currentPlaylist from string-array resources. A successful load or expansion replaces
 * currentPlaylist, which other classes read through getPlaylist. Every status change goes through
 * setStatus, and broadcastError reads the status field, so the failure status must be set before
 * an error is broadcast. A cancel request arrives through onStartCommand, which sets the cancelled
 * flag and cancels the active store or expand task before queued work checks them.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272110_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the last status under PREF_STATUS; the static query
     * methods read it, so callers outside the service need only a context.
     */
    private static final String PREFS_KEY = "com.sytabex.musikpopsunda.Audio272110.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    public static final String ACTION_CANCEL =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.SAVE";
    
    public static final String BROADCAST_ERROR =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Used when a load intent has no max-age extra; a stored playlist older than this is reported
     * as STALE instead of being loaded.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;   // 24 hours
    
    /**
     * Static, so the loaded or expanded playlist outlives each service instance; in this class it
     * is replaced only after a successful load or expansion, or through setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so after a cancel every later load or expand on the same
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Hold the task in progress so onStartCommand and onDestroy can cancel it from another thread;
     * each load or save replaces storeTask and each expansion replaces expandTask.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistStore storeTask;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    public Audio272110_PlaylistManager()
    {
        super("Audio272110_PlaylistManager");
    }
    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the stored playlist only when the read succeeds and its age is within
     * maxAgeMillisecs; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with the status unchanged when the store reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        long loadTimestamp = 0L;
        
        // A new store per load lets onStartCommand and onDestroy cancel exactly this read.
        storeTask = new Playlist.PlaylistStore();
        
        if (storeTask != null) {
            try {
                loadTimestamp = System.currentTimeMillis();
                storeTask.load(this, filename);
                if (!storeTask.isCancelled() && !storeTask.isFailed()) {
                    // Example with the default maximum of 86400000: a playlist stored 90000000 ms
                    // before loadTimestamp is older than the maximum, so the status becomes STALE
                    // and null is returned; a stored timestamp later than loadTimestamp gives a
                    // negative age and is also STALE.
                    long ageMillisecs = loadTimestamp - storeTask.timestamp;
                    // A non-positive maximum age accepts a stored playlist of any age
                    if (0 < maxAgeMillisecs && (ageMillisecs < 0 || maxAgeMillisecs < ageMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = storeTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file is reported as NOT_FOUND instead of a loading error.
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
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return result;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * The error flag clears only when save returns normally, so a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            storeTask = new Playlist.PlaylistStore(playlist);
            if (storeTask == null)
                return;
            try {
                storeTask.save(this, filename);
                error = false;
                // The status is stored before broadcasting, so a receiver calling getStatus
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                
                Intent notifyRecipientsIntent = new Intent();
                notifyRecipientsIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                notifyRecipientsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyRecipientsIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notifyRecipientsIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // Keeps the status in shared preferences so that other components can query it
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is persisted before any broadcast
                // the caller sends next.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name; the filename and playlist id extras are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notifyRecipientsIntent = new Intent();
        notifyRecipientsIntent.setAction(BROADCAST_ERROR);
        notifyRecipientsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyRecipientsIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notifyRecipientsIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            notifyRecipientsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(notifyRecipientsIntent);
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can be
     * followed by a save.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is left to finish; only a pending or running load has its store marked
        // CANCELLED, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && storeTask != null &&
                (storeTask.isPending() || storeTask.isRunning()))
            storeTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean saveAfterExpanding;
        
        if (intent != null) {
            final String action = intent.getAction();
            // Load outcomes: a cancellation error, PLAYLIST_LOADED after currentPlaylist is
            // replaced, or PLAYLIST_NOT_LOADED carrying the status that explains the failure, such
            // as STALE or NOT_FOUND.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked after the read, so a cancel that arrives during
                    // loading discards any playlist that was read.
                    if (cancelled || (storeTask != null && storeTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent notifyRecipientsIntent = new Intent();
                            notifyRecipientsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifyRecipientsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers calling
                            // getPlaylist find the new playlist.
                            currentPlaylist = playlist;
                            notifyRecipientsIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notifyRecipientsIntent);
                        }
                    }
                    else {
                        Intent notifyRecipientsIntent = new Intent();
                        notifyRecipientsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyRecipientsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyRecipientsIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyRecipientsIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notifyRecipientsIntent);
                    }
                }
                else {
                    // A missing or empty filename fails at once, without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            else if (ACTION_EXPAND.equals(action)) {
                // Expand builds a new playlist from the current one's id, title and metadata plus
                // four string arrays named by resource-id extras, then replaces currentPlaylist
                // and saves it when requested.
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    
                    // Missing resource-id extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so all four
                    // extras must be supplied.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so a save can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expandTask =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its author, source, description and category.
                                expandTask.author = playlist.author;
                                expandTask.source = playlist.source;
                                expandTask.description = playlist.description;
                                expandTask.category = playlist.category;
                                
                                expandedPlaylist =
                                    expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled expand task takes precedence over any built result and is
                    // reported as CANCELLED_EXPANDING.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            Intent notifyRecipientsIntent = new Intent();
                            notifyRecipientsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyRecipientsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            notifyRecipientsIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(notifyRecipientsIntent);
                        }
                        
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // A queued cancel only sets the flag; the running tasks were already cancelled in
                // onStartCommand.
                cancelled = true;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here so it takes effect before queued work runs
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storeTask != null)
                    storeTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                
                // stopSelf asks the system to stop the service; onDestroy then cancels any task
                // that is still pending or running.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed to super, so it is also queued and sets cancelled
        // again in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
