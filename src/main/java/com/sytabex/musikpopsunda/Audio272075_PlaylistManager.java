/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, around a single current playlist held in a static field. LOAD and EXPAND replace that
 * playlist, and SAVE writes it out. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components in the process can read it through the static
 * helpers without a service instance. onStartCommand runs on the main thread before an intent is
 * queued, which lets a CANCEL intent set the cancelled flag and cancel the store or expander in
 * flight while the worker is busy. The worker checks these afterwards and reports through
 * broadcasts that carry a filename, a playlist id or a status name.
 */
package com.sytabex.musikpopsunda;

import static com.sytabex.musikpopsunda.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Perform playlist loading, expanding and saving as an IntentService
 * <p>
 * Intents supported:
 * <dl>
 * <dt>LOAD</dt>
 * <dd>Load a requested playlist into memory, making it available
 * as {@link #currentPlaylist}. A playlist older than the requested
 * maximum age is treated as stale and is not loaded.
 * <p/>
 * A successful load is broadcast as PLAYLIST_LOADED, a playlist that
 * could not be loaded as PLAYLIST_NOT_LOADED.
 * </dd>
 * <dt>EXPAND</dt>
 * <dd>Expand current playlist from string array resources, optionally
 * saving it afterwards. Expanding can be a lengthy process and is done
 * off the main thread.
 * </dd>
 * <dt>SAVE</dt>
 * <dd>Save current playlist. This can be a lengthy process and is
 * done off the main thread.
 * </dd>
 * <dt>CANCEL</dt>
 * <dd>Cancel any operation (load, expand, save) that is
 * currently executing
 * </dd>
 * </dl>
 */
public class Audio272075_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read its
   * name for the STATUS extra, so callers must set it before broadcasting.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  /**
   * Static, so it outlives each service instance while the process lives and is shared with
   * callers through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Both hold the object of the operation in progress so onStartCommand and onDestroy, on the main
   * thread, can cancel it; volatile makes the worker's assignments visible there.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent; checked after a load returns and before an expansion starts.
   */
  private volatile boolean cancelled;

  /*===============================================================
   * CONSTRUCTORS
   *=============================================================*/

  public Audio272075_PlaylistManager () {
    // IntentService uses this name for its worker thread.
    super (Audio272075_PlaylistManager.class.getSimpleName ());
  }

  /*===============================================================
   * STATIC METHODS
   *=============================================================*/

  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes; with no stored key the result
   * is UNKNOWN, and stored values are always enum names from setStatus, so valueOf can parse them.
   */
  static PlaylistStatus getStatus (ContextWrapper context) {
    PlaylistStatus rc = UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences (
        "com.sytabex.musikpopsunda.Audio272075.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains ("STATUS")) {
      rc = PlaylistStatus.valueOf (sp.getString ("STATUS",
          UNKNOWN.name()));
    }
    return rc;
  }

  /**
   * These helpers read the persisted status, not the instance field, so they work from any
   * component with a context.
   */
  static boolean isLoadingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = getStatus (context);
    return (status == LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = getStatus (context);
    return (status == SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding (ContextWrapper context) {
    PlaylistStatus status = getStatus (context);
    return status == PlaylistStatus.EXPANDING;
  }

  /*===============================================================
   * OVERRIDDEN METHODS
   *=============================================================*/

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // A null intent goes straight to super without any cancel handling.
    if (intent != null) {
      String action = intent.getAction();
      // Cancel current process
      boolean processCancelled =
          "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.CANCEL".equals (action);
      if (processCancelled) {
        // Set before the workers are cancelled so the worker thread sees the flag as soon as the
        // load returns.
        cancelled = true;
        if (playlistStore != null) {
          // The store is cancelled by writing its state directly; the expander has its own cancel
          // method.
          playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf without a start id stops the service even when other intents are still queued.
        stopSelf();
      }
    }
    // The CANCEL intent is queued as well; onHandleIntent matches no branch for it and does
    // nothing.
    return super.onStartCommand (intent, flags, startId);
  }

  @Override
  public void onCreate () {
    super.onCreate ();
  }

  @Override
  public void onDestroy () {
    // A store in use while the status is SAVING is left alone so a save in progress can finish;
    // other store work and any expansion are cancelled.
    if (status != SAVING && playlistStore != null &&
        (playlistStore.isRunning() || playlistStore.isPending())) {
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if (playlistExpander != null &&
        (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.LOAD".equals (action)) {
        setStatus (LOADING);
        String filename = intent.getStringExtra (
            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAge = intent.getLongExtra (
            "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals (filename)) {
          Playlist playlist = loadPlaylist (filename, maxAge);

          // Process canceled
          if (cancelled ||
              (playlistStore != null && playlistStore.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus (CANCELLED_LOADING);
            broadcastError (filename, null);
          }

          // Loading failed
          else if (playlist == null) {
            // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING, and it travels in the STATUS extra.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction (
                "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra (
                "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra (
                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast (broadcastIntent);
          }

          // Yee ha, we have a freshly loaded playlist!
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction (
                  "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // Make this newly loaded playlist current
              setCurrentPlaylist (playlist);
              // Advertise the fact
              broadcastIntent.putExtra (
                  "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
              // Sent after setCurrentPlaylist so a receiver that calls getCurrentPlaylist sees the
              // new playlist.
              sendBroadcast (broadcastIntent);
            }
          }
        }

        // Loading failed
        else {
          setStatus (ERROR_LOADING);
          broadcastError (filename, null);
        }
      }
      // An ACTION_EXPAND intent
      else if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.EXPAND".equals (action)) {
        setStatus (EXPANDING);
        int filesResId, descsResId, titlesResId, typesResId;
        boolean saveWhenExpanded = false;
        Playlist playlist = null;
        // What to expand? Should have been previously loaded
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null) {
          String sourceId = sourcePlaylist.id;
          // All four resource ids must be supplied; an absent extra leaves the id at 0, which is
          // not a valid resource id.
          filesResId = intent.getIntExtra (
              "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra (
              "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
          descsResId = intent.getIntExtra (
              "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          typesResId = intent.getIntExtra (
              "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra (
              "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off; a null filename passes this test ("".equals(null)
          // is false), but savePlaylist then rejects it with ERROR_SAVING.
          saveWhenExpanded = ! "".equals (filename) &&
              intent.getBooleanExtra (
                  "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Especially if expanding takes long, was
          // this expansion cancelled?
          if (cancelled) {
            setStatus (CANCELLED_EXPANDING);
            broadcastError (null, sourcePlaylist.id);
            return;
          }

          // This needs resources, otherwise what's the point?
          else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // A fresh expander per request is stored in the field so a CANCEL on the main thread
              // can reach it.
              playlistExpander =
                  new Playlist.PlaylistExpander (sourcePlaylist.id,
                      sourcePlaylist.title);
              if (playlistExpander != null) {
                String [] files = resources.getStringArray (filesResId);
                String [] titles = resources.getStringArray (titlesResId);
                String [] descs = resources.getStringArray (descsResId);
                String [] types = resources.getStringArray (typesResId);

                Playlist.PlaylistExpander expander = playlistExpander;
                // The id and title go in through the constructor; these copies carry the rest of
                // the source metadata into the expanded playlist.
                expander.image = sourcePlaylist.image;
                expander.author = sourcePlaylist.author;
                expander.description = sourcePlaylist.description;
                expander.category = sourcePlaylist.category;

                // The arrays are passed in the order files, titles, descriptions, types.
                playlist = expander.expand (files, titles, descs, types).build();
              }
            }
          }

          // Processing was halted by cancel request?
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus (CANCELLED_EXPANDING);
            broadcastError (null, sourceId);
          }

          // Expansion failed
          else if (playlist == null) {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, sourceId);
          }

          // Hooray, yes we have an expanded playlist!
          else {
            setStatus (PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction (
                  "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
              // Make expanded playlist current
              setCurrentPlaylist (playlist);
              broadcastIntent.putExtra (
                  "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id);
              sendBroadcast (broadcastIntent);
            }

            // Save the playlist if requested to do so
            if (saveWhenExpanded) {
              // The save runs on the same worker thread after the PLAYLIST_EXPANDED broadcast;
              // savePlaylist then moves the status on from EXPANDED.
              this.savePlaylist (playlist, filename);
            }
          }
        }

        // Nothing to expand
        else {
          // With no current playlist, the ERROR broadcast carries neither a filename nor an id.
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        }
      }
      // A SAVE intent
      else if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.SAVE".equals (action)) {
        setStatus (SAVING);
        String filename = intent.getStringExtra (
            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
        // Save playlist
        this.savePlaylist (getCurrentPlaylist(), filename);
      }
    }
  }

  /*===============================================================
   * PRIVATE METHODS
   *=============================================================*/

  private Playlist loadPlaylist (String filename, long maxAge) {
    // Returns a playlist only when it is fresh and readable; otherwise it returns null and leaves
    // the reason in the status or the store's cancelled state, which the LOAD handler checks.
    Playlist result = null;
    // Assigned to the field before loading so a CANCEL can reach this store while load runs.
    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null) {
      try {
        // Taken before load, so the time spent reading does not count toward the playlist's age.
        final long now = System.currentTimeMillis();
        playlistStore.load (this, filename);
        // Nothing to read if opening was cancelled or failed
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          long age = now - playlistStore.timestamp;
          // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age is 90,000,000 >
          // maxAge, so the playlist is stale; a timestamp in the future gives a negative age and
          // is stale too.
          boolean old = age < 0 || age > maxAge;
          // A maxAge of 0 or less never makes a playlist stale
          if (maxAge > 0 && old) {
            setStatus (STALE);
          } else {
            result = playlistStore.toPlaylist (this);
            setStatus (FRESH);
          }
        }
      }
      catch (FileNotFoundException e) {
        // This catch must precede the IOException one, since FileNotFoundException is a subclass
        // of it.
        setStatus (NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace ();
        setStatus (ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Save the given playlist under the given filename and advertise
   * the outcome.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    boolean errorOccurred = false;
    if (playlist != null && filename != null && ! "".equals (filename)) {
      // Set again because the EXPAND path arrives here with status EXPANDED; SAVING also keeps
      // onDestroy from cancelling this store.
      setStatus (SAVING);
      // The store wraps the playlist; a CANCEL can reach it through the field during save.
      playlistStore = new Playlist.PlaylistStore (playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save (this, filename);
        setStatus (SAVED);
        // Advertise playlist being saved if done so successfully
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction (
            "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (
            "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast (broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace ();
        errorOccurred = true;
      }
    } else {
      // A null playlist or a null or empty filename is reported as a save error with no attempt to
      // write.
      errorOccurred = true;
    }
    // Advertise error saving playlist
    if (errorOccurred) {
      setStatus (ERROR_SAVING);
      broadcastError (filename, null);
    }
  }

  /**
   * The field comes first, then the preferences; commit writes synchronously, and the callers all
   * run on the worker thread.
   */
  private void setStatus (PlaylistStatus status) {
    this.status = status;
    // Also set to the shared preferences
    SharedPreferences sp = getSharedPreferences (
        "com.sytabex.musikpopsunda.Audio272075.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString ("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current status field, and the filename and playlist id extras
   * are added only when non-null.
   */
  private void broadcastError (String filename, String playlistId) {
    // Advertise an error with the current status
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction (
        "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra (
        "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra (
          "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra (
          "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast (broadcastIntent);
  }
}
