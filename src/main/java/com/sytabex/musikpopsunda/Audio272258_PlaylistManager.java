/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast whose action starts with the shared action root. A
 * static cached playlist links the actions. A successful LOAD stores it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it out, so EXPAND and SAVE need an earlier
 * LOAD or setCachedPlaylist call. Each status change is also committed to private shared
 * preferences, where the static readStatus helpers let other components poll progress. CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks between
 * steps.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272258_PlaylistManager extends IntentService {
   /**
    * Preferences file whose STATUS_KEY entry holds the last PlaylistStatus name; setStatus writes
    * it and readStatus parses it, so the status outlives this service instance.
    */
   private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.sytabex.musikpopsunda.Audio272258.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   private static final String Audio272258_SERVICE_ACTION_ROOT = "com.sytabex.musikpopsunda.Audio272258.PlaylistManager";
   private static final String ACTION_LOAD = Audio272258_SERVICE_ACTION_ROOT + ".action.LOAD";
   private static final String ACTION_EXPAND = Audio272258_SERVICE_ACTION_ROOT + ".action.EXPAND";
   private static final String ACTION_SAVE = Audio272258_SERVICE_ACTION_ROOT + ".action.SAVE";
   private static final String ACTION_CANCEL = Audio272258_SERVICE_ACTION_ROOT + ".action.CANCEL";

   /**
    * Extra keys are shared by request intents and result broadcasts; for example, EXTRA_FILENAME
    * is read by LOAD and SAVE and echoed back on PLAYLIST_LOADED, PLAYLIST_SAVED and ERROR
    * broadcasts.
    */
   private static final String EXTRA_ROOT = "com.sytabex.musikpopsunda.PlaylistManager.extra";
   private static final String EXTRA_FILENAME = EXTRA_ROOT + ".FILENAME";
   private static final String EXTRA_STATUS = EXTRA_ROOT + ".STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + ".PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + ".MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + ".FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + ".TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + ".DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + ".TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + ".SAVE_AFTER_EXPANDING";

   /**
    * 86,400,000 ms is 24 hours, the freshness limit used when a LOAD intent carries no max-age
    * extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

   /**
    * Static, so a playlist loaded by one intent is still there for later EXPAND or SAVE intents
    * after this service instance is destroyed, as long as the process lives.
    */
   private static Playlist cachedPlaylist;

   /**
    * Volatile because the worker thread in onHandleIntent and the main thread in onStartCommand
    * and onDestroy both read and write these fields.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistStore playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by CANCEL and never cleared, so later LOAD or EXPAND intents handled by this same
    * instance take their cancelled path once they reach the check.
    */
   private volatile boolean cancelled;

   public Audio272258_PlaylistManager() {
      super("Audio272258_PlaylistManager");
   }

   static Playlist getCachedPlaylist() { return Audio272258_PlaylistManager.cachedPlaylist; }

   /**
    * Returns the playlist only when the store finished without being cancelled or failing and its
    * timestamp is within the age limit. Otherwise it returns null with status STALE, NOT_FOUND or
    * ERROR_LOADING, or leaves the caller's LOADING in place when the store reports cancelled or
    * failed.
    */
   private Playlist loadPlaylist(final String filename, final long timeoutMillisecs) {
      Playlist playlist = null;

      // Assigned to the field before loading starts, so onStartCommand and onDestroy can mark this
      // store cancelled while it is still reading.
      this.playlistStore = new Playlist.PlaylistStore();
      if (this.playlistStore != null) {
         try {
            final long loadStartMillisecs = System.currentTimeMillis();

            this.playlistStore.load(this, filename);

            if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
               // Age is measured from when loading began. Example: with a limit of 86,400,000 and
               // a timestamp 90,000,000 ms before the start, the age exceeds the limit, giving
               // STALE and a null result. A limit of 0 or less skips the check.
               final long ageMillisecs = loadStartMillisecs - this.playlistStore.timestamp;
               // A stored playlist older than the maximum age (or dated in the future) is stale
               if (timeoutMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > timeoutMillisecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = this.playlistStore.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (final FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e) {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static void setCachedPlaylist(final Playlist playlist) { Audio272258_PlaylistManager.cachedPlaylist = playlist; }

   /**
    * Saves only with a non-null playlist and a non-empty filename. A missing argument or an
    * IOException from save falls through to ERROR_SAVING plus an error broadcast, while success
    * returns early after the PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {

      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);

         // Replaces any load store held in the field; onDestroy does not mark the store cancelled
         // while status is SAVING.
         this.playlistStore = new Playlist.PlaylistStore(playlist);
         if (this.playlistStore == null) {
            return;
         }
         try {
            if (false) {
               throw (IOException) null;
            }
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            final Intent saveBroadcast = new Intent();
            saveBroadcast.setAction(Audio272258_SERVICE_ACTION_ROOT + ".broadcast.PLAYLIST_SAVED");
            saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            saveBroadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(saveBroadcast);
            return;
         }
         catch (final IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the in-memory status and commits its enum name synchronously, so a readStatus call
    * made after this returns sees the new value.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences plManagerPrefs =
            this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
      if (plManagerPrefs != null) {
         final SharedPreferences.Editor plManagerPrefsEditor = plManagerPrefs.edit();
         if (plManagerPrefsEditor != null) {
            plManagerPrefsEditor.putString(STATUS_KEY, status.name());
            plManagerPrefsEditor.commit();
         }
      }
   }

   /**
    * The ERROR broadcast carries the current status, so callers set the status first; a null
    * filename or playlist id is simply left out of the extras.
    */
   private void broadcastError(final String errorTargetFilename, final String errorTargetPlaylistId) {
      final Intent errorBroadcast = new Intent();
      errorBroadcast.setAction(Audio272258_SERVICE_ACTION_ROOT + ".broadcast.ERROR");
      errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
      if (errorTargetFilename != null)
         errorBroadcast.putExtra(EXTRA_FILENAME, errorTargetFilename);
      if (errorTargetPlaylistId != null)
         errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, errorTargetPlaylistId);
      this.sendBroadcast(errorBroadcast);
   }

   /**
    * Whether the stored status is EXPANDING.
    *
    * @param ctxWrapper Context off which getSharedPreferences(..) is called.
    */
   static boolean isExpanding(final ContextWrapper ctxWrapper) {
      final PlaylistStatus currentStatus = readStatus(ctxWrapper);
      return currentStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * Whether the stored status is LOADING or EXPANDING.
    *
    * @param ctxWrapper Context off which getSharedPreferences(..) is called.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
      final PlaylistStatus currentStatus = readStatus(ctxWrapper);
      return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * Whether the stored status is SAVING or EXPANDING.
    *
    * @param ctxWrapper Context off which getSharedPreferences(..) is called.
    */
   static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
      final PlaylistStatus currentStatus = readStatus(ctxWrapper);
      return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * Reads the stored status, UNKNOWN if none is stored.
    *
    * @param ctxWrapper Context off which getSharedPreferences(..) is called.
    */
   static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
      PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
      final SharedPreferences plManagerPrefs =
            ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
      // The contains check makes an empty store yield UNKNOWN. valueOf throws
      // IllegalArgumentException for any string that is not a PlaylistStatus name; setStatus only
      // ever stores name() values.
      if (plManagerPrefs != null && plManagerPrefs.contains(STATUS_KEY)) {
         currentStatus =
               PlaylistStatus.valueOf(plManagerPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }

      return currentStatus;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * If the service is torn down while a load store is pending or running, or while an expander is
    * busy, they are marked cancelled; a store running a save is left alone.
    */
   @Override
   public void onDestroy() {
      if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
         this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
         this.playlistExpander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is committed first, so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives the 24-hour default; passing 0 or less accepts a stored
            // playlist of any age.
            final long timeoutMillis =
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename != null && !"".equals(filename)) {
               final Playlist loadedPlaylist = this.loadPlaylist(filename, timeoutMillis);
               // Any of the three cancellation sources wins over the load result. It turns even a
               // loaded playlist into CANCELLED_LOADING with an ERROR broadcast and leaves the
               // cache untouched.
               if (!this.cancelled &&
                     (this.playlistStore == null || !this.playlistStore.isCancelled()) &&
                     (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if (loadedPlaylist != null) {
                     if (loadedPlaylist != null) {
                        final Intent loadBroadcast = new Intent();
                        loadBroadcast
                              .setAction(Audio272258_SERVICE_ACTION_ROOT + ".broadcast.PLAYLIST_LOADED");
                        loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is set before the broadcast, so a receiver calling
                        // getCachedPlaylist sees the new playlist.
                        setCachedPlaylist(loadedPlaylist);
                        loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(loadBroadcast);
                     }
                  }
                  else {
                     final Intent loadBroadcast = new Intent();
                     loadBroadcast
                           .setAction(Audio272258_SERVICE_ACTION_ROOT + ".broadcast.PLAYLIST_NOT_LOADED");
                     loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status extra tells receivers why nothing loaded, for example STALE or
                     // NOT_FOUND as set by loadPlaylist.
                     loadBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                     loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                     this.sendBroadcast(loadBroadcast);
                  }
               }
               else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            }
            else {
               // A null or empty filename is rejected without creating a store; the ERROR
               // broadcast then omits the filename when it is null.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            // Expansion starts from the cached playlist; with none cached, the request ends as
            // ERROR_EXPANDING with an ERROR broadcast that has no playlist id.
            this.setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlistToExpand = getCachedPlaylist();
            if (playlistToExpand != null) {
               final String playlistToExpandId = playlistToExpand.id;
               // Each of the four resource ids must be supplied, because the 0 default is not a
               // valid resource id and getStringArray throws Resources.NotFoundException for it.
               final int expandedFilesResId =
                     intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int expandedTitlesResId =
                     intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int expandedDescriptionsResId =
                     intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int expandedTrackTypesResId =
                     intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving after expanding needs the extra set to true and a filename that is not
               // empty. A null filename passes this test, and savePlaylist then rejects it, ending
               // in ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               final Playlist expandedPlaylist;
               // A cancel that arrived before expansion ends the request here, so no save is
               // attempted.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
                  expandedPlaylist = null;
                  return;
               }
               else if (playlistToExpand != null) {
                  final Resources res = this.getResources();
                  if (res != null) {
                     // The expander takes the cached playlist's id and title, then its author,
                     // description, category and image, so the expanded playlist keeps that
                     // metadata.
                     this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                     if (this.playlistExpander != null) {
                        final String[] expandedFiles =
                              res.getStringArray(expandedFilesResId);
                        final String[] expandedTitles =
                              res.getStringArray(expandedTitlesResId);
                        final String[] expandedDescriptions =
                              res.getStringArray(expandedDescriptionsResId);

                        final String[] expandedTrackTypes =
                              res.getStringArray(expandedTrackTypesResId);

                        this.playlistExpander.author = playlistToExpand.author;
                        this.playlistExpander.description = playlistToExpand.description;
                        this.playlistExpander
                              .category = playlistToExpand.category;
                        this.playlistExpander
                              .image = playlistToExpand.image;
                        expandedPlaylist = this.playlistExpander
                              .expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                     }
                     else {
                        expandedPlaylist = null;
                     }
                  }
                  else {
                     expandedPlaylist = null;
                  }
               }
               else {
                  expandedPlaylist = null;
               }

               // Cancellation is checked before the result. An expander cancelled midway reports
               // CANCELLED_EXPANDING even if build returned a playlist, and the cache keeps the
               // unexpanded one.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpandId);
               }
               else if (expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if (expandedPlaylist != null) {
                     final Intent expandBroadcast = new Intent();
                     expandBroadcast
                           .setAction(Audio272258_SERVICE_ACTION_ROOT + ".broadcast.PLAYLIST_EXPANDED");
                     expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     setCachedPlaylist(expandedPlaylist);
                     expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     this.sendBroadcast(expandBroadcast);
                  }
                  // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               }
               else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistToExpandId);
               }
            }
            else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // SAVING is committed before the arguments are checked; a null cache or a bad filename
            // then changes it to ERROR_SAVING inside savePlaylist.
            this.setStatus(PlaylistStatus.SAVING);

            this.savePlaylist(getCachedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread when an intent arrives, before it is queued, so CANCEL can flag the
    * store and expander while the worker is still busy with an earlier intent. super still queues
    * the CANCEL intent, which onHandleIntent ignores.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.playlistStore != null) {
               this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.playlistExpander != null)
               this.playlistExpander.cancel();
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
