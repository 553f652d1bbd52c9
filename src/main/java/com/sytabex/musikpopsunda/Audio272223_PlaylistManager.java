/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a static current playlist, and reports each outcome by broadcast. Every
 * status change is written both to a volatile field and to a private SharedPreferences entry, so
 * the static query methods can read it from any context. LOAD reads a stored file and rejects it
 * when it is older than a maximum age. EXPAND builds a fresh playlist from the current one plus
 * four string-array resources and may then save it, while SAVE writes the current playlist. EXPAND
 * needs a current playlist set earlier, and CANCEL is acted on in onStartCommand so it can reach
 * work already running.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272223_PlaylistManager extends IntentService
{
   /**
    * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
    * hence volatile. Nothing here resets it, so later LOAD requests on this instance report
    * cancellation, and later EXPAND requests do too once they find a current playlist.
    */
   private volatile boolean cancelled;
   /**
    * The latest expander and store are kept so that onStartCommand and onDestroy can cancel
    * whichever operation the worker thread is running.
    */
   private volatile PlaylistExpander playlistExpander;
   /**
    * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast send its name.
    */
   private volatile PlaylistStatus status;
   private volatile PlaylistStore playlistStore;

   public Audio272223_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio272223_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; EXPAND and SAVE both
    * work from this value.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns the stored playlist only when the load ends without cancel or failure and passes the
    * age test, and otherwise returns null. In that case the status is left as STALE, NOT_FOUND or
    * ERROR_LOADING, or unchanged when the store itself reports cancel or failure. A maxAge of zero
    * or less turns the age test off.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      playlistStore = new PlaylistStore();

      if (playlistStore != null)
      {
         try
         {
            // Taken before loading, so a slow load does not add to the measured age.
            long time = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (!playlistStore.isCancelled() && !playlistStore.isFailed())
            {
               long playlistAge = time - playlistStore.timestamp;

               if (maxAge > 0L)
               {
                  // Example: with the default maxAge of 86,400,000 ms, a file stamped 25 hours
                  // earlier is 90,000,000 ms old and is STALE. A timestamp in the future gives a
                  // negative age and is also STALE.
                  if (playlistAge < 0 || playlistAge > maxAge)
                  {
                     setStatus(PlaylistStatus.STALE);
                  }
                  else
                  {
                     playlist = playlistStore.toPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                  }
               }
               else
               {
                  playlist = playlistStore.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is caught ahead of IOException because it is a subclass; the
            // reverse order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status rather than an instance field, so callers without the service
    * instance see the last status any instance stored. Returns UNKNOWN when nothing is stored;
    * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences("com.sytabex.musikpopsunda.Audio272223.PlaylistManager", Context.MODE_PRIVATE);

      if (preferences != null)
      {
         if (preferences.contains("STATUS"))
         {
            String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
         }
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
    * broadcast. On success the method returns after the PLAYLIST_SAVED broadcast, so the error
    * path at the end runs only when the checks fail or save throws.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         playlistStore = new PlaylistStore(playlist);

         if (playlistStore == null)
            return;

         try
         {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates the field first, then persists the name with commit(), which writes synchronously, so
    * getStatus elsewhere sees the value as soon as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.Audio272223.PlaylistManager",
            Context.MODE_PRIVATE);

      if (preferences != null)
      {
         Editor editor = preferences.edit();

         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status as the reason, so callers must set the failure status before
    * calling. The filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
         intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);

      if (playlistId != null)
         intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);

      sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
    * expansion whether or not a save follows.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; any other store operation is cancelled
      if (status != PlaylistStatus.SAVING && playlistStore != null)
      {
         if (playlistStore.isRunning() || playlistStore.isPending())
            playlistStore.state = PlaylistStore.StoreState.CANCELLED;
      }

      if (playlistExpander != null)
      {
         if (playlistExpander.isRunning() || playlistExpander.isPending())
            playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread one intent at a time. A CANCEL intent arriving here does nothing
    * because onStartCommand has already acted on it.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
            // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; passing 0
            // or less disables the check in loadPlaylist.
            final long maxAge = intent.getLongExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if (filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAge);
               Intent broadcastIntent;

               // Cancellation is tested before the result, so a cancel reported by the flag, the
               // store or the last expander wins even if a playlist was loaded.
               if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     // Stored before the broadcast so receivers calling getCurrentPlaylist get the
                     // new playlist; the status stays FRESH from loadPlaylist.
                     currentPlaylist = playlist;

                     broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                  // LOADING when the store reported failure without throwing.
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name());
                  broadcastIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename);

                  sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.EXPAND".equals(action))
         {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPl = getCurrentPlaylist();

            if (currentPl != null)
            {
               String playlistId = currentPl.id;
               // Missing extras default to 0. The four arrays are read by these ids below, and
               // Resources.getStringArray throws Resources.NotFoundException for an id with no
               // resource.
               int tracksResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
               // Only an empty filename is rejected here. A missing one is null and passes, and
               // the later save then ends in ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename)
                     && intent.getBooleanExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // Checked before reading resources, so a cancel received earlier skips the
               // expansion entirely.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPl.id);
                  return;
               }
               else if (currentPl != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     playlistExpander = new PlaylistExpander(currentPl.id, currentPl.title);

                     if (playlistExpander != null)
                     {
                        final String[] playlistTracks = resources.getStringArray(tracksResId);
                        final String[] playlistTitles = resources.getStringArray(titlesResId);
                        final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the metadata that the expander constructor doesn't take, so the
                        // expanded playlist keeps the current playlist's author, description,
                        // image and category.
                        playlistExpander.author = currentPl.author;
                        playlistExpander.description = currentPl.description;
                        playlistExpander.image = currentPl.image;
                        playlistExpander.category = currentPl.category;

                        playlist = playlistExpander
                              .expand(playlistTracks, playlistTitles, playlistDescriptions, playlistTrackTypes)
                              .build();
                     }
                  }
               }

               // The expander may have been cancelled from onStartCommand while expand ran, so
               // this is tested before the result is used.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // The expanded playlist replaces the current one before the broadcast, and
                     // PLAYLIST_EXPANDED goes out before any save. The status therefore runs
                     // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     sendBroadcast(broadcast);
                  }

                  if (saveAfterExpanding)
                     savePlaylist(playlist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.SAVE".equals(action))
         {
            // savePlaylist sets SAVING again on valid input. A null current playlist or a missing
            // or empty filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist currentPl = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPl, filename);
         }
         else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread even while onHandleIntent is busy on the worker thread, which is how
    * CANCEL reaches the running store or expander. The intent still goes to super, so it is also
    * queued for onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (playlistStore != null)
            {
               playlistStore.state = PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which cancels the expander again and any store
            // operation not marked as saving.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Static, so it is shared by every instance and by the static accessors and outlives any one
    * service instance.
    */
   private static Playlist currentPlaylist;
}
