/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces the outcome of each through a broadcast with the default category. A load reads a
 * stored playlist and accepts it only if it is fresh enough. An expand builds a fuller playlist
 * from the current one plus four string-array resources, and may then save it; a save writes the
 * current playlist to a file. The result of a load or expand lands in the static current playlist,
 * which package callers read and set directly. Progress is kept in a status field that is also
 * written to private preferences, so the static helpers can query it from any context, while
 * cancel intents are acted on in onStartCommand, ahead of the queue.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through broadcasts.
 */
public class Audio272166_PlaylistManager extends IntentService
{
  // Intent actions for intents handled by this service
  private static final String ACTION_LOAD = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.CANCEL";

  // Intent extras
  private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Maximum age in milliseconds that a loaded playlist may have to count as fresh; LOAD defaults
   * it to one day, and zero or less turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_M = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
  /**
   * Honoured only when the filename extra is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Result broadcasts
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.ERROR";

  // Preferences that persist PlaylistManager state
  private static final String PREF_NAME = "com.sytabex.musikpopsunda.Audio272166.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Shared across service instances: it is set after a successful load or expand, and expand and
   * save read it as their input.
   */
  private static Playlist currentPlaylist;

  /**
   * Written from onStartCommand on the main thread and read by onHandleIntent on the worker
   * thread, hence volatile.
   */
  private volatile boolean cancelled;

  /**
   * The most recent expander and store are kept so that onStartCommand and onDestroy, which run on
   * the main thread, can cancel whichever task is in progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore store;
  /**
   * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name into
   * the status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // package access
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any context without a running
   * service; it yields UNKNOWN when the preferences or the key are absent.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
      result =
          PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true during
   * an expand.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  public Audio272166_PlaylistManager()
  {
    super("Audio272166_PlaylistManager");
  }

  /**
   * Returns the stored playlist only when it loads without failure or cancellation and is young
   * enough. In every other case it returns null, and the reason is left in the status where one is
   * set: STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long msSinceModified)
  {
    Playlist cached = null;

    // The new store goes into the field before loading starts, so a cancel that arrives mid-load
    // can mark it cancelled.
    store = new Playlist.PlaylistStore();
    if (store != null) {
      try {
        // Taken before the load, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        if (!store.isCancelled()) {
          if (!store.isFailed()) {
            long age = (now - store.timestamp);
            // A non-positive limit accepts any age; otherwise the age must lie between zero and
            // the limit. With the one-day default of 86,400,000 ms, a file saved two hours earlier
            // has age 7,200,000 and is FRESH. One saved 25 hours earlier (90,000,000) or stamped
            // in the future (negative age) is STALE.
            if ((msSinceModified <= 0) || ((age >= 0) && (age <= msSinceModified))) {
              cached = store.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND rather than as a load error; this catch must
        // come before the IOException one because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return cached;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING and an
   * error broadcast; only a completed save reaches SAVED, the saved broadcast and the early
   * return.
   */
  private void savePlaylist(Playlist p, String filename)
  {
    if ((p != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onDestroy can see it, though onDestroy leaves the store alone while
      // the status is SAVING.
      store = new Playlist.PlaylistStore(p);
      if (store == null) {
        return;
      }
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Post a broadcast that lets listeners know that a playlist was
        // saved.
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(resultIntent);
        // Returning here keeps the success path from falling through to the error report below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and the preferences copy; commit writes synchronously on the worker thread,
   * so the stored status is current before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs =
        getSharedPreferences(PREF_NAME,
            MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_STATUS, status.name());
        edit.commit();
      }
    }
  }

  /**
   * The status extra comes from the status field, so callers set the error status first; the
   * filename and playlist id are attached only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    // Post a broadcast that lets listeners know that an operation failed.
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      resultIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(resultIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Before the service is torn down, marks a pending or running store as cancelled unless a save
   * is underway, and cancels a pending or running expander.
   */
  @Override
  public void onDestroy()
  {
    // Stop any active store or expander task
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if ((store.isPending()) || (store.isRunning())) {
          store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
   * or an unrecognised action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      // Load an existing playlist
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        final long maxAgeM =
            intent.getLongExtra(EXTRA_MAX_AGE_M, 1000 * 60 * 60 * 24);

        if ((filename != null) && (!"".equals(filename))) {
          Playlist p = loadPlaylist(filename, maxAgeM);
          // Cancellation wins over any result: the cancel flag, or a cancelled store or expander,
          // reports CANCELLED_LOADING even if a playlist came back.
          if (cancelled
              || ((store != null) && (store.isCancelled()))
              || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (p != null) {
            // Post a broadcast that lets listeners know that a playlist was
            // successfully loaded.
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast, so receivers that read
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(p);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
          } else {
            // Post a broadcast that lets listeners know that a playlist was not
            // loaded.
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status extra tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }

      // Expand the current playlist
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = currentPlaylist;
        Playlist expanded = null;
        if (p != null) {
          // Captured up front so the error broadcasts below name the playlist being expanded.
          String playlistId = p.id;
          // Missing resource ids default to 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test; if saving is requested, savePlaylist
          // then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding =
              ((!"".equals(filename)) && (intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false)));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else if (p != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before expanding so a cancel intent handled on the main
              // thread can stop it; the expander takes its id and title from the current playlist,
              // and the remaining metadata is copied just below.
              expander =
                  new Playlist.PlaylistExpander(p.id,
                      p.title);
              if (expander != null) {
                String[] files =
                    resources.getStringArray(filesResId);
                String[] titles =
                    resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                expander.author = p.author;
                expander.description = p.description;
                expander.category = p.category;
                expander.image = p.image;
                // The four resource arrays are handed over together, and expand followed by build
                // produces the new playlist.
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander is reported as CANCELLED_EXPANDING even if a playlist was built.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              // Post a broadcast that lets listeners know that a playlist was
              // successfully expanded.
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As with loading, the expanded playlist becomes current before listeners are told.
              setCurrentPlaylist(expanded);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(resultIntent);
            }
            // The save runs after the expanded broadcast, so listeners hear of the expansion
            // before any saved or save-error broadcast.
            if (saveAfterExpanding) {
              // Save the expanded playlist for later loading
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // p was null
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      // Save the current playlist
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }

      // Cancel the PlaylistManager
      else if (ACTION_CANCEL.equals(action)) {
        // No-op; cancellation will have happened at onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, which
   * is why cancellation is handled here. It flags and stops the active store and expander while
   * the worker may still be busy, then stops the service. The intent is still passed to super, so
   * it is queued like any other.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();

      // Cancel any running work and stop the service
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
