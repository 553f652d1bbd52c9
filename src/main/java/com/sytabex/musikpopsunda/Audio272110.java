/*
 * Runs a music screen that shows a playlist in a RecyclerView above play, pause, previous, next,
 * shuffle and repeat controls. Playback goes through a bound AudioService, file caching through a
 * bound AudioCacheService, and loading, expanding and saving the list through the
 * Audio272110_PlaylistManager service. Their answers come back as broadcasts to three receivers,
 * which are registered in onStart and removed in onStop. onCreate picks the list source, onStart
 * binds and registers, and onServiceConnected reconciles the activity's list with the service's
 * list. Shuffle and repeat modes live in shared preferences and override the modes stored in any
 * loaded playlist.
 */
package com.sytabex.musikpopsunda;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The main activity for the Audio asset flavor.
 */
public class Audio272110 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean firstRun = true;
   /**
    * Static, so every instance of this activity shares one helper; isParentReachable asks it
    * whether the parent screen can be opened from here.
    */
   private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

   /**
    * Starts at -1 so onCreate reads the real value once; it is later passed to AppUtils.getAppName
    * when share text falls back on the app name.
    */
   int defaultColor = -1;

   /**
    * Returns the title of this activity.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio272110_activity_title);
   }

   /**
    * Returns the type of this activity.
    */
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Get the list of parent classes specified in activity_000_classes.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Tells us whether to use custom status bar and navigation bar colors if supported
    */
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Indicates whether the parent activity can be navigated to.
    */
   @Override
   protected boolean isParentReachable()
   {
      // Used by the base activity to decide whether up navigation to a parent is offered; the
      // answer comes from the shared static helper.
      return navigationHelper.isReachable(this, "material");
   }

   /**
    * Indicates whether the toolbar is enabled
    */
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void setContentView()
   {
      // The base activity calls this hook to set the layout, so audio_main must hold the recycler,
      // the music_controls stub and the content ad layout that onCreate looks up.
      setContentView(R.layout.audio_main);
   }

   /**
    * Called when the activity is starting.
    *
    * @param savedInstanceState the most recently supplied data in onSaveInstanceState.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Change title
      setToolbarTitle(R.string.Audio272110_activity_title);

      // Inflate the audio controls ViewStub
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // A ViewStub removes itself from the hierarchy once inflated, so a null here means the
      // controls are already in place and inflation is skipped.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking a new
         // one from the stub.
         stub.setInflatedId(View.NO_ID);
         View v = stub.inflate();
         if (v == null)
         {
            // Hides the stub when inflation yields no view, so no empty space is left for the
            // controls.
            stub.setVisibility(View.GONE);
         }
      }

      // Wire up listeners
      if (playButton == null)
      {
         // Looked up only when still null, because updatePlayPauseButtons also fills these two
         // fields lazily and either path may run first.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      // Previous, next, shuffle and repeat buttons are not kept in fields; they all route to
      // onClick, which dispatches on the view id.
      ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
      if (previousButton != null)
      {
         previousButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // Wire up the adapter
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // Set this flag to improve performance when changes in content
      // do not change the layout size of the recyclerView
      recyclerView.setHasFixedSize(true);

      // Create a vertical LinearLayoutManager for the RecyclerView and
      // assign it to the recyclerView.
      layoutManager = new LinearLayoutManager(this);
      // A vertical LinearLayoutManager is also used by savePlaybackState and refreshAdapter to
      // save and restore the first visible row.
      recyclerView.setLayoutManager(layoutManager);

      // -1 marks the default color as not yet read. It is read once per instance.
      if (defaultColor == -1)
      {
         defaultColor = AppUtils.getDefaultColor(this);
      }

      // Restore state
      boolean resumeTrackInfo = false;
      if (savedInstanceState != null)
      {
         // Every key read here is written under the same name in onSaveInstanceState; renaming one
         // side alone would silently drop that piece of state.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // Recover the track info request, if any. onPrepareDialog(DIA_GET_TRACK_INFO)
         // will start a new task using the saved pendingTrackItem.
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
         {
            resumeTrackInfo = true;
         }

         // Recover the track info dialog's contents
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // statusText is set through setTitleText so the restored text appears in the title view
         // and is saved again on the next rotation.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTitleText(statusText);
         }

         // Restores whether the refresh spinner was waiting for the options menu and whether the
         // refresh item should exist at all.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      pendingRefresh = false;

      // When the manager is already busy, no new request is sent; the pending result arrives later
      // through PlaylistManagerReceiver.
      if (Audio272110_PlaylistManager.isLoading(this))
      {
         if (savedInstanceState == null)
         {
            // On a fresh launch the flags are computed from the resource arrays; after a rotation
            // the saved values are kept instead.
            needRefreshAction = playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio272110_track_types, R.array.Audio272110_track_files);
         }

         if (Audio272110_PlaylistManager.isExpanding(this))
         {
            // Shows the spinner while an expansion is in progress; if the menu does not exist yet,
            // showRefreshAction only records that it should start later.
            showRefreshAction();
         }
      }
      else
      {
         // An expandable list is loaded from the saved file or expanded by the manager; otherwise
         // it is built here directly from the four resource arrays.
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio272110_track_types, R.array.Audio272110_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A saved playlist of any age is used while track info is shown or pending
            long maxAgeMillis = 1000l * 60l * 60l * 24l;
            if (showingTrackInfo || resumeTrackInfo)
            {
               maxAgeMillis = 0l;
            }
            // The default limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // Build the playlist from the resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // The same key string is used in expandPlaylist, so lists built here and lists
            // produced by expansion carry the same key.
            expander.key = "Audio272110/playlist_755302_544913_272110";
            expander = expander.fromResources(this,
                                              R.array.Audio272110_track_files,
                                              R.array.Audio272110_track_titles,
                                              R.array.Audio272110_track_descriptions,
                                              R.array.Audio272110_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            // The modes come from preferences rather than defaults, so a built list starts with
            // the user's last shuffle and repeat choice.
            expander.shuffleMode = loadShuffleMode();
            expander.repeatMode = loadRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            // With the list ready, the adapter is created or updated and the saved scroll position
            // is restored.
            refreshAdapter();
         }
      }

      // Set volume controls to adjust the music stream volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Insert content ad
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // AdManager is given the container for a content ad; onRestart asks it to refresh for
      // expandable lists.
      AdManager.attach(this, contentAdLayout);

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 asks applyColorScheme for the toolbar theme's color; onToolbarSwatchReady later
      // repaints with the swatch color once it is known.
      applyColorScheme(-1);
   }

   /**
    * Called when the activity is becoming visible to the user.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to AudioService.
      if (!serviceBound && !serviceBindPending)
      {
         // Set before bindService so a repeated onStart does not bind a second time before
         // onServiceConnected sets serviceBound.
         serviceBindPending = true;
         Intent serviceIntent =
            new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
         // playbackConnection.onServiceConnected.
         bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Bind to AudioCacheService.
      if (!cacheBound)
      {
         // The cache binder arrives in cacheConnection, which then starts the CacheSyncTask.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Restore the receiver
      if (playbackReceiver == null)
      {
         // One receiver handles state, now-playing text, position, track and error broadcasts from
         // the playback service.
         IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         // Receivers are created only when null; onStop unregisters them and sets the fields back
         // to null so the next onStart registers fresh ones.
         playbackReceiver = new AudioServiceReceiver();
         if (playbackReceiver != null)
         {
            this.registerReceiver(playbackReceiver, filter);
         }
      }

      // Restore the receiver
      if (ringtoneReceiver == null)
      {
         IntentFilter filter =
            new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         // The ringtone receiver hears the set-ringtone service's success and error broadcasts.
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            this.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Restore the receiver
      if (playlistReceiver == null)
      {
         // The playlist receiver hears the loaded, not-loaded, saved, expanded and error
         // broadcasts of this activity's playlist manager.
         IntentFilter filter = new IntentFilter(
            "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            this.registerReceiver(playlistReceiver, filter);
         }
      }

      // Usually runs before the service is connected, so the seek bar is disabled here;
      // onServiceConnected calls updateSeekBar again once playbackService is set.
      updateSeekBar();
   }

   /**
    * Called when the activity is no longer visible to the user.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // The list is saved on every stop unless the manager already reports a save in progress;
      // non-expandable lists are rebuilt from resources and never saved.
      if (playlistExpandable && !Audio272110_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      // The sync task refers back to this activity and redraws its list, so it is cancelled before
      // the screen goes away.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Release the service
      if (serviceBound)
      {
         // Both binding flags are cleared together so the next onStart passes its check and binds
         // again.
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBindPending = false;
      }

      // Release the cache service
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister the receiver
      if (playbackReceiver != null)
      {
         // Receivers are only registered between onStart and onStop; broadcasts sent while stopped
         // are not received, which is why onRestart reads the manager's status.
         this.unregisterReceiver(playbackReceiver);
         playbackReceiver = null;
      }

      // Unregister the receiver
      if (ringtoneReceiver != null)
      {
         this.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unregister the receiver
      if (playlistReceiver != null)
      {
         this.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Clearing titleText makes updateSeekBar re-read the now-playing title on the next start,
      // and seekBar is looked up again there.
      titleText = null;
      seekBar = null;

      // Collapses the refresh spinner and clears the pending-start flag, since no progress can be
      // observed while stopped.
      hideRefreshAction();
      if (blinkRunnable != null)
      {
         // The blink timer may have left the current time hidden, so it is stopped and the text is
         // made visible again.
         blinkRunnable.stop();
      }
      if (currentTimeText != null)
      {
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Perform any final cleanup before an activity is destroyed.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancels an unfinished track info lookup so it does not report to an activity that no
      // longer exists.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      playbackService = null;
   }

   /**
    * Saves the list position and playback state when the activity is paused.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      // Saving in onPause ensures the list position and playlist state are written before the
      // activity can be killed.
      savePlaybackState();

      retainingInstance = false;
   }

   private boolean retainingInstance;

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the state of the track info dialog and the refresh action.
    *
    * @param savedInstanceState bundle in which you dump state
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Save the track item we are requesting info for, if any
      if (pendingTrackItem != null)
      {
         // Only a lookup still in progress is saved; onCreate restores it and the recreated
         // progress dialog starts the lookup again.
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read only while the info dialog is showing; otherwise the key is
      // not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // Save the user's scroll position
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState)
   {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Called when the activity is back in the foreground.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio272110_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(1000l * 60l * 60l * 24l);
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the system's modify-settings screen; if writing is now allowed, the saved
      // request continues to the storage permission step.
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            // Writing settings was not granted, so the remembered request is dropped and nothing
            // is set.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The permission request codes are the context menu group numbers passed through
      // requestSetSoundPermission, so each maps to one sound type.
      switch (requestCode)
      {
         case MENU_GROUP_RINGTONE:
            // grantResults[0] == 0 is PackageManager.PERMISSION_GRANTED; an empty array, as when
            // the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case MENU_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case MENU_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after every result, granted or not, so a stale index cannot
      // be reused by a later request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Called to save playlist.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.SAVE",
                                 null, this, Audio272110_PlaylistManager.class);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272110_playlist.json");
      // The list itself is handed over through the manager's static setter; the intent carries
      // only the action and the file name.
      Audio272110_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   /**
    * This is not a detail activity.
    */
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Inflates the app bar menu
    *
    * @param menu The options menu in which to place your items.
    * @return True to display the menu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Remove the share action if it is disabled
      if (shoullShowShareItem)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Make sure the refresh action is available while loading the playlist
      if (needRefreshAction)
      {
         // The refresh item is kept in a field so showRefreshAction and hideRefreshAction can
         // expand and collapse its action view.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            // Starts the spinner that showRefreshAction requested before this menu existed.
            showRefreshAction();
         }
      }
      else
      {
         // Clearing the field makes later showRefreshAction calls only set the pending flag
         // instead of touching a removed item.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the current shuffle and repeat modes in their submenus.
    *
    * @param menu The options menu in which you place your items.
    * @return You must return true for the menu to be displayed; if you return false it will not be shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Shuffle mode check
      MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
      if (shuffle != null)
      {
         SubMenu submenu = shuffle.getSubMenu();
         if (submenu != null)
         {
            // The checked item follows the stored preference, not the playlist, so the submenu
            // matches what the indicators show.
            int checked =
               (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                     : R.id.shuffle_mode_on);
            MenuItem item = submenu.findItem(checked);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      // Repeat mode check
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      if (repeat != null)
      {
         SubMenu submenu = repeat.getSubMenu();
         if (submenu != null)
         {
            int checked;
            // Any repeat mode other than the three named ones checks the off item.
            switch (loadRepeatMode())
            {
               case OFF:
                  checked = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checked = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checked = R.id.repeat_mode_all;
                  break;
               default:
                  checked = R.id.repeat_mode_off;
                  break;
            }
            MenuItem item = submenu.findItem(checked);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      // Show the menu
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Action Bar menu item selected.
    *
    * @param menu menu item selected.
    * @return false to allow normal menu processing to proceed, true to consume it here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menu)
   {
      // Stays false for unmatched items and for the shuffle items, so those also reach
      // super.onOptionsItemSelected through the return expression.
      boolean handled = false;
      switch (menu.getItemId())
      {
         case R.id.goto_current_track:
            // This screen always answers this item with the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The list position and state are saved before the manager is asked to rebuild the
            // list.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // The repeat items act only when a list exists; without one they fall through to the
            // base class.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.share:
            // Share what's playing
            String nowPlayingText = "";
            // Prefers the service's now-playing text, ignoring empty text and the no-track
            // placeholder, then appends the URI of a remote item.
            if (playbackService != null && playbackService.hasTrack())
            {
               String nowPlaying = playbackService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                   !nowPlaying.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = getString(R.string.listening_to, nowPlaying);
               }

               // Append the URL of the playing item
               AudioItem item = playbackService.getCurrentItem();
               if (item != null && item.isRemote())
               {
                  if (nowPlayingText.length() > 0)
                  {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += item.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem item = playlist.getCurrentItem();
               nowPlayingText = formatNowPlaying(item);
            }
            // When nothing could be described, the message names the app instead, so the shared
            // text is never empty.
            if (nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
            }

            // Create an intent to share the text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

            // Start the app picker
            startActivity(sendIntent);

            handled = true;
            break;

         // Handle the app bar stop button
         case R.id.stop:
            // The stop intent uses the service's own action and class, so it reaches the running
            // service through startService.
            if (playbackService != null)
            {
               Intent stopIntent =
                  new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
      }

      return handled || super.onOptionsItemSelected(menu);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case DIA_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which)
               {
                  // Clearing this flag on OK or cancel keeps a rotation from reopening the dialog,
                  // since the flag is saved and restored.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;

         case DIA_GET_TRACK_INFO:
         {
            // An indeterminate progress dialog is shown while a track info task runs;
            // onPrepareDialog starts that task.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Stop fetching the track info
                  if (trackInfoTask != null)
                  {
                     // The task is cancelled and the dialog removed, not just dismissed, so the
                     // next showDialog creates it again and prepares a new lookup.
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIA_GET_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Fills in the track info dialog, or starts fetching the track info.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIA_TRACK_INFO)
      {
         // The fields are filled only while showingTrackInfo is set; setTrackInfo fills the
         // strings before showTrackInfo shows this dialog.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
               // An empty or null title shows the no-title text instead of a blank heading.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  titleTextView.setText(trackInfoTitle);
               }
               else
               {
                  titleTextView.setText(getString(R.string.track_has_no_title));
               }
            }

            // Each section has a heading, a divider line and a text view; all three are shown when
            // the value is non-empty and hidden with GONE otherwise, so empty fields take no
            // space.
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeader != null)
               {
                  artistHeader.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistTextView != null)
               {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeader != null)
               {
                  artistHeader.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistTextView != null)
               {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeader != null)
               {
                  albumHeader.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumTextView != null)
               {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeader != null)
               {
                  albumHeader.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumTextView != null)
               {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeader != null)
               {
                  yearHeader.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearTextView != null)
               {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeader != null)
               {
                  yearHeader.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearTextView != null)
               {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            // The shoutcast section holds the five-line listener and bitrate summary built by
            // setTrackInfo; it is empty when the stream gave no metadata.
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeader != null)
               {
                  shoutcastHeader.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeader != null)
               {
                  shoutcastHeader.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeader != null)
               {
                  descriptionHeader.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  // Now that the description is set, scroll to the last position
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the new description is laid out; scrolling
                     // at once could clamp to the old, shorter content.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeader != null)
               {
                  descriptionHeader.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionTextView != null)
               {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIA_GET_TRACK_INFO)
      {
         // Copied to a local so the callbacks below keep their item even if the field is cleared
         // or replaced before they run.
         final AudioItem localItem = pendingTrackItem;
         if (localItem != null)
         {
            if (localItem.type.isLiveStream())
            {
               // Retrieve the stream metadata unless this page failed before
               if (isHtmlChanged(localItem.uri))
               {
                  pendingTrackItem = localItem;
                  // The fetch task receives the stream URI as its only parameter; the callback is
                  // built with this activity and the item.
                  HtmlFetchTask remoteTask = new HtmlFetchTask(new Audio272110$16(this, localItem));
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[] {localItem.uri});
               }
               else
               {
                  // TrackMetadata.empty() makes setTrackInfo show only the item title and an empty
                  // stream section.
                  showTrackInfo(localItem, TrackMetadata.empty());
               }
            }
            else
            {
               pendingTrackItem = localItem;

               // Create the handler to call back to this activity
               TrackInfoCallback handler = new Audio272110$17(this, localItem);

               // Execute the task
               if (localItem.isAsset())
               {
                  // Assets are read through an AssetFileDescriptor rather than a URI, so the path
                  // is resolved against the list's asset folder first.
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(handler);
                  trackInfoTask = assetTask;
                  try
                  {
                     String localFileName = localItem.uri;
                     // Asset paths are joined with a slash when the playlist has an asset folder.
                     // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                     // empty folder uses the uri as it stands, as does a playlist that is still
                     // loading.
                     String assetFolder = (playlist != null ? playlist.folder : null);
                     if (assetFolder != null && !"".equals(assetFolder))
                     {
                        localFileName = assetFolder + "/" + localFileName;
                     }
                     // openFd throws IOException when the asset cannot be opened as a descriptor;
                     // that case is handled below by showing the item without metadata.
                     AssetFileDescriptor afd = getAssets().openFd(localFileName);
                     assetTask.execute(new AssetFileDescriptor[] {afd});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (uiHandler != null)
                     {
                        // Posted, so the progress dialog is removed only after onPrepareDialog and
                        // showDialog have returned.
                        // Show the track info with no metadata
                        uiHandler.post(new Audio272110$18(this, localItem));
                     }
                  }
               }
               else
               {
                  // Items that are not assets are read by URI through the stream task.
                  StreamTrackInfoTask fileTask = new StreamTrackInfoTask(handler);
                  trackInfoTask = fileTask;
                  fileTask.execute(new String[] {localItem.uri});
               }
            }
         }
         else if (uiHandler != null)
         {
            // Get rid of the dialog and report the failure
            uiHandler.post(new Audio272110$19(this));
         }
      }
   }

   /**
    * Shows the track info dialog for the given item on the UI thread.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata result)
   {
      // Cleared at once so the progress dialog's cancel listener finds no task if it fires before
      // the posted work runs.
      trackInfoTask = null;
      pendingTrackItem = null;
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is removed before the info dialog is shown, and the scroll
               // position is reset so a new track opens at the top.
               removeDialog(DIA_GET_TRACK_INFO);
               setTrackInfo(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIA_TRACK_INFO);
               isHtmlChanged(item.uri);
            }
         });
      }
   }

   /**
    * Fills in the track info fields from the item and the stream metadata.
    */
   private void setTrackInfo(AudioItem item, TrackMetadata result)
   {
      // TrackMetadata.empty() is compared by identity and treated like null: the title is used alone
      // and the metadata section stays empty.
      if (result != null && result != TrackMetadata.empty())
      {
         // The system line separator joins the title lines, so the layout never depends on a fixed
         // newline.
         final String newline = System.getProperty("line.separator");
         // With item title "T" and song title "S" the title becomes "T", a blank line, then "S";
         // with no song title it is just "T".
         if (result.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }

         // Builds five lines: online or offline, current and unique listeners, peak listeners,
         // maximum listeners and bitrate, each through a format string.
         trackInfoShoutcast = new StringBuilder()
            .append(result.online != 0 ? getString(R.string.metadata_status_online)
                                       : getString(R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
                              Integer.valueOf(result.currentListeners),
                              Integer.valueOf(result.uniqueListeners))).append(newline)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
            .append(newline)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
            .append(newline)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }

      // Artist, album and year are always blank here, so onPrepareDialog hides those three
      // sections; only the description comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Removes both track info dialogs, so the one shown next is created afresh.
    */
   void dismissAllDialogs()
   {
      // removeDialog discards the dialog objects, so the next showDialog runs onCreateDialog again
      // with fresh views.
      removeDialog(DIA_TRACK_INFO);
      removeDialog(DIA_GET_TRACK_INFO);
   }

   /**
    * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
    */
   void stopTrackInfoLookup()
   {
      trackInfoTask = null;
      pendingTrackItem = null;
   }

   /**
    * Returns true if the stream page is not the one that failed to parse last time.
    */
   private boolean isHtmlChanged(String uri)
   {
      // A null URI returns false, so a live stream without a URI never starts a page fetch.
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Handles set ringtone broadcasts
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles playlist manager broadcasts
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // A saved list was read; it replaces the activity's list, is handed to the service and
         // saved back to disk.
         if ("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Reset the player only if it is on this list or has no list
            boolean resetPlayer = true;
            // Computed against the activity's old list, before replacement: false when there is no
            // service, or when the service holds some other non-null list. A true value therefore
            // always means playbackService is non-null.
            if (playbackService == null ||
                playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSameAs(playlist))
            {
               resetPlayer = false;
            }

            // Keep the modes from the preferences
            Playlist.RepeatMode repeat = loadRepeatMode();
            Playlist.ShuffleMode shuffle = loadShuffleMode();

            Playlist loadedRadio = Audio272110_PlaylistManager.getPlaylist();
            if (loadedRadio != null)
            {
               playlist = loadedRadio;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               // Gives the service the new list while keeping its current track, unless the
               // service is on a different list.
               syncServicePlaylist(playlist);

               // Make sure the UX is in sync with the data
               refreshAdapter();
               updateModeIndicators();

               // Save the current state to disk
               savePlaylist();

               // The service is reset to start at index 0 only when it was on this list or had
               // none.
               if (resetPlayer)
               {
                  playbackService.setPlaylist(playlist);
                  playbackService.startIndex = 0;
               }

               updateSeekBar();
               // A paused service on this list makes the current time blink, as it does after a
               // fresh bind.
               if (playbackService != null && isPlayingPlaylist() &&
                   playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
         {
            // When no saved list was loaded, the list is rebuilt by expansion and the spinner
            // starts.
            expandPlaylist();
         }
         else if ("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            // Reset the player only if it is on this list or has no list
            boolean resetPlayer = true;
            // Same rule as for the loaded case: reset only a service that is on this list or has
            // no list.
            if (playbackService == null ||
                playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSameAs(playlist))
            {
               resetPlayer = false;
            }

            // Keep the modes from the preferences
            Playlist.RepeatMode repeat = loadRepeatMode();
            Playlist.ShuffleMode shuffle = loadShuffleMode();

            Playlist loadedRadio = Audio272110_PlaylistManager.getPlaylist();
            if (loadedRadio != null)
            {
               playlist = loadedRadio;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);

               // Make sure the UX is in sync with the data
               refreshAdapter();
               updateModeIndicators();

               // Unlike the loaded case, no savePlaylist call is made here; the expand request
               // already asked the manager to save afterwards.
               if (resetPlayer)
               {
                  playbackService.setPlaylist(playlist);
                  playbackService.startIndex = 0;
               }
            }

            // End refreshing
            hideRefreshAction();
         }
         else if (!"com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action) &&
                  "com.sytabex.musikpopsunda.Audio272110.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only ERROR broadcasts are acted on; the saved broadcast needs no UI change.
            String statusName =
               intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // Turn off the spinner if expanding failed
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Hands the new playlist to the playback service, keeping the service's current track.
    */
   private void syncServicePlaylist(Playlist newList)
   {
      // Without a service or a new list nothing is handed over.
      if (playbackService != null && newList != null)
      {
         Playlist oldList = playbackService.getPlaylist();
         if (oldList != null)
         {
            Playlist.prepare();
            if (!oldList.isEqualTo(playlist))
            {
               // A service playing some other list keeps it; the new list is not forced on it.
               if (!oldList.isSameAs(newList))
               {
                  return;
               }

               // Find the track the service is on in the new list
               int activeTrack = oldList.getCurrentIndex();
               // The old list's index is trusted only if its item there matches the service's
               // current item; otherwise the item is searched in the new list, first as an item
               // and then by URI.
               if (activeTrack == -1 ||
                   !AudioItem.areSame(oldList.getItem(activeTrack), playbackService.getCurrentItem()))
               {
                  AudioItem playbackItem = playbackService.getCurrentItem();
                  if (playbackItem != null)
                  {
                     activeTrack = newList.indexOf(playbackItem);
                     if (activeTrack == -1)
                     {
                        activeTrack = newList.indexOf(playbackItem.uri);
                     }
                  }
                  else
                  {
                     activeTrack = -1;
                  }
               }
               // An index of -1 or one past the end of the new list leaves its current index
               // untouched.
               if (newList.isValidIndex(activeTrack))
               {
                  newList.setCurrentIndex(activeTrack);
               }
            }

            // Make sure the list retains the service's state
            newList.playbackState = playbackService.getPlaybackState();
         }
         // A service with no list gets the new one directly, without any track matching.
         playbackService.setPlaylist(newList);
         playbackService.startIndex = 0;
      }
   }

   /**
    * Builds the context menu for a track.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int index)
   {
      // An out-of-range index gets no menu entries at all.
      if (playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            // Always show track name
            menu.setHeaderTitle(item.title);
            // The item id carries the list index, so onContextItemSelected reads the position from
            // getItemId and the action from the group id.
            menu.add(MENU_GROUP_INFO,
                     index, Menu.NONE,
                     R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs telephony, while notification and alarm entries do not.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(MENU_GROUP_RINGTONE,
                     index, Menu.NONE,
                     R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            menu.add(MENU_GROUP_NOTIFICATION,
                     index, Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            menu.add(MENU_GROUP_ALARM,
                     index, Menu.NONE,
                     R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            menu.add(MENU_GROUP_SHARE,
                     index, Menu.NONE,
                     R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Builds "title (artist, album, year)" with empty parts dropped, then wraps it in the
    * listening-to string. For title "Song", artist "A", album "B" and no year the text becomes
    * "Song (A, B)", and a remote item adds a space and its URI.
    */
   private String formatNowPlaying(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         nowPlayingText = item.title;
         if (nowPlayingText != null && nowPlayingText.length() > 0)
         {
            // Format the remaining elements
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showYear = year != null && year.length() > 0;
            if (showArtist || showAlbum || showYear)
            {
               // Place them all in parentheses
               nowPlayingText += " (";
               if (showArtist)
               {
                  nowPlayingText += artist;
                  if (showAlbum)
                  {
                     nowPlayingText += ", " + album;
                  }
                  if (showYear)
                  {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (showAlbum)
               {
                  nowPlayingText += album;
                  if (showYear)
                  {
                     nowPlayingText += ", " + year;
                  }
               }
               else if (showYear)
               {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }

            // Append the URL of the remote item
            if (item.isRemote())
            {
               if (nowPlayingText.length() > 0)
               {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.uri;
            }
         }
         else
         {
            // Fall back on the URL of the item
            nowPlayingText = item.uri;
            // An item with neither title nor URI formats as the listening-to string around an
            // empty name.
            if (nowPlayingText == null || nowPlayingText.length() <= 0)
            {
               nowPlayingText = "";
            }
         }
      }

      // Format the text
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);

      // Return it
      return nowPlayingText;
   }

   /**
    * Called when the user clicks an item in the list.
    *
    * @param position the position of the item.
    */
   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0)
      {
         playTrackAt(position);
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Handles the music control buttons.
    *
    * @param v The button.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (playbackService != null)
            {
               // Pressing play always hands this activity's list to the service, so play switches
               // the service to this list.
               playbackService.setPlaylist(playlist);
               playbackService.startIndex = 0;

               Intent playIntent =
                  new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
               // Plays the list's current track, or index 0 when there is no list.
               playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                                   (playlist != null ? playlist.getCurrentIndex() : 0));
               playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
               startService(playIntent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (playbackService != null)
            {
               startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (playbackService != null)
            {
               startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // While the service plays this list, the service moves the track; otherwise only the
            // local list index moves and the rows are redrawn.
            if (isPlayingPlaylist())
            {
               Intent prevIntent =
                  new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent nextIntent =
                  new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               // MANUAL tells the list the move came from the user rather than from a track
               // ending.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between sequential and shuffle based on the stored preference, with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Handles the track context menu.
    *
    * @param item the selected context menu item
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      // -1 marks a menu item that did not come from a list row and goes straight to the base
      // class.
      int position = item.getItemId();
      if (position != -1)
      {
         switch (item.getGroupId())
         {
            // Context menu: ringtone
            case MENU_GROUP_RINGTONE:
               if (ringtoneMenuEnabled)
               {
                  // Setting a system sound needs the write-settings grant first; only then is the
                  // storage permission checked in requestSetSoundPermission.
                  if (canWriteSettings())
                  {
                     requestSetSoundPermission(MENU_GROUP_RINGTONE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                  }
               }
               break;

            // Context menu: notification
            case MENU_GROUP_NOTIFICATION:
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetSoundPermission(MENU_GROUP_NOTIFICATION, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                  }
               }
               break;

            // Context menu: alarm
            case MENU_GROUP_ALARM:
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestSetSoundPermission(MENU_GROUP_ALARM, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                  }
               }
               break;

            // Context menu: share
            case MENU_GROUP_SHARE:
               if (shareMenuEnabled)
               {
                  Intent sendIntent;
                  if (playlist != null)
                  {
                     // getItem with the menu's position gives the row the menu was opened on; a
                     // null item shows an error toast and shares nothing.
                     AudioItem trackItem = playlist.getItem(position);
                     if (trackItem != null)
                     {
                        String nowPlayingText = formatNowPlaying(trackItem);
                        if (nowPlayingText.length() == 0)
                        {
                           nowPlayingText =
                              getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                        }

                        // Create an intent to share the text
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                             .show();
                        sendIntent = null;
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     sendIntent = null;
                  }

                  // Start the app picker
                  if (sendIntent != null)
                  {
                     startActivity(sendIntent);
                  }
               }
               break;

            // Context menu: show track info
            case MENU_GROUP_INFO:
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     trackItem.type.isLiveStream();
                     // Setting the pending item first lets onPrepareDialog start the matching
                     // lookup when the progress dialog appears.
                     pendingTrackItem = trackItem;
                     showDialog(DIA_GET_TRACK_INFO);
                  }
               }
               break;

            // Context menu: cache and play
            case MENU_GROUP_CACHE_AND_PLAY:
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  // Only cacheable items that are not live streams can be downloaded.
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(trackItem.uri, false, true);
                     }
                     else
                     {
                        // Without a bound cache service, the download is requested by starting the
                        // service with the URI and an autoplay flag.
                        Intent lIntent =
                           new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        lIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                        lIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                        startService(lIntent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            // Context menu: cache
            case MENU_GROUP_CACHE:
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(trackItem.uri, false, false);
                        // The bound service took the request, so the break skips building the
                        // fallback intent.
                        break;
                     }
                     Intent lIntent =
                        new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                     lIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                     lIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                     startService(lIntent);
                  }
               }
               break;

            // Context menu: clear
            case MENU_GROUP_CLEAR:
               // Cancelling a download needs the bound cache service; there is no intent fallback
               // for this action.
               if (playlist != null && cacheService != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;

            // Context menu: play now
            case MENU_GROUP_PLAY_NOW:
               // Play now and queue both start the chosen track at once through playTrackAt.
               playTrackAt(position);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            // Context menu: queue
            case MENU_GROUP_QUEUE:
               playTrackAt(position);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            // Context menu: pause
            case MENU_GROUP_PAUSE:
               // Pause acts only when the service plays this list and the chosen row is its
               // current track.
               if (playbackService != null && playlist != null &&
                   playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  playbackService.startIndex = 0;
                  playbackService.setAutoPlay(false);
                  startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
               }
               break;

            // Context menu: stop
            case MENU_GROUP_STOP:
               if (playbackService != null && playlist != null &&
                   playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  playbackService.startIndex = 0;
                  playbackService.setAutoPlay(false);
                  startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
               }
               break;

            // Context menu: rewind to the start
            case MENU_GROUP_RESET_POSITION:
               if (playbackService != null && playlist != null)
               {
                  boolean updated;
                  // For the current track of the playing list the player seeks to 0 and the cached
                  // progress is reset; for other rows only the cached progress is reset, which
                  // needs the cache service.
                  if (playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(position))
                  {
                     playbackService.startIndex = 0;
                     playbackService.setAutoPlay(false);
                     playbackService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(position), 0);
                     }
                     updated = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUri(position), 0);
                     updated = true;
                  }
                  else
                  {
                     updated = false;
                  }
                  // The list is redrawn only when some position was actually reset.
                  if (updated)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            // Context menu: delete
            case MENU_GROUP_DELETE:
               if (playlist != null)
               {
                  AudioItem trackItem = playlist.getItem(position);
                  if (trackItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCacheFile(trackItem.uri);
                        break;
                     }
                     Intent lIntent =
                        new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                     lIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                     startService(lIntent);
                  }
               }
               break;

            // All other groups
            default:
               // Unknown groups return the base class result directly and skip the handled
               // assignment below.
               return super.onContextItemSelected(item);
         }

         // We handled it, return true
         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   private void requestSetSoundPermission(int requestCode, int index)
   {
      // The request is remembered so onRequestPermissionsResult and onActivityResult can resume it
      // after the system dialogs.
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage writing is not
      // yet allowed.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
      {
         // When the system advises an explanation, the user confirms first; OK then requests the
         // permission with the remembered group number as the request code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which)
                                    {
                                       case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio272110.this,
                                                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingRequestCode);
                                          break;
                                       default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else
         {
            // The menu group number doubles as the request code, so onRequestPermissionsResult can
            // tell which sound type was asked for.
            ActivityCompat.requestPermissions(this,
                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      }
      else
      {
         // With permission already held the sound is set at once and the pending request is
         // cleared.
         switch (requestCode)
         {
            case MENU_GROUP_RINGTONE:
               setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case MENU_GROUP_NOTIFICATION:
               setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case MENU_GROUP_ALARM:
               setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the user to allow this app to modify the system settings.
    */
   private void requestWriteSettingsPermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;
      // The user is asked first; OK opens the system screen, and its result returns through
      // onActivityResult with REQUEST_WRITE_SETTINGS.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              switch (which)
                              {
                                 case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                 case DialogInterface.BUTTON_POSITIVE:
                                 {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the modify-settings page for this one
                                    // app instead of the general list.
                                    intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    break;
                                 }
                                 default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public void onCancel(DialogInterface dialog)
                           {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one click listener, so listeners tell them apart by the which argument;
      // back or touch-outside goes to the cancel listener.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private boolean canWriteSettings()
   {
      // Below API level 23 writing system settings needs no runtime grant, so the check always
      // passes.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
      // no telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Returns the name of the action to generate analytics events with.
    *
    * @return the event name
    */
   private static String getAnalyticsEventName()
   {
      // Yields "audio_event": the lowercased type name plus the suffix.
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Gets the string to display for the sound type.
    *
    * @param ringtoneType the sound type
    * @return the corresponding caption
    */
   private String getSoundTypeName(int ringtoneType)
   {
      String soundName = "";
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_NOTIFICATION:
            soundName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            soundName = getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            soundName = getString(R.string.ringtone);
            break;
         default:
            // Only the three RingtoneManager types used by the menu are valid; any other value
            // throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return soundName;
   }

   private void setRingtoneFromItem(int position, final int ringtoneType)
   {
      // The sound file is written to external storage, so nothing is attempted unless it is
      // mounted.
      final String extStorage = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(extStorage))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               // Live streams have no file to copy, so they are refused with a message naming the
               // sound type.
               if (item.type.isLiveStream())
               {
                  String mediaTypeName = getSoundTypeName(ringtoneType);
                  String message = getString(R.string.unable_to_set_live_stream, mediaTypeName);
                  Toast.makeText(Audio272110.this, message, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Devices without telephony cannot have a ringtone
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(Audio272110.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The service receives the item, the list's asset folder and the sound type;
                     // its outcome is broadcast to SetRingtoneReceiver.
                     Intent intent = new Intent(Audio272110.this, SetRingtoneService.class);
                     intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder);
                     intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            }
            else
            {
               Toast.makeText(Audio272110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
         }
         else
         {
            Toast.makeText(Audio272110.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String mediaTypeName = getSoundTypeName(ringtoneType);
         String message = getString(R.string.unable_to_set_no_external_storage, mediaTypeName);
         Toast.makeText(Audio272110.this, message, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
   {
      // -1 means no swatch color
      if (toolbarColor != -1)
      {
         // The swatch color is kept and painted behind the music controls.
         this.toolbarColor = toolbarColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      // A status bar color of -1 falls back to the toolbar theme's primary color inside
      // applyColorScheme.
      applyColorScheme(statusBarColor);
   }

   /**
    * Play, pause, previous, next, the title and both times use the primary color; the shuffle and
    * repeat indicators use the secondary color.
    */
   private void applyColorScheme(int color)
   {
      // -1 means use the toolbar theme's color
      if (color == -1)
      {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            // When the toolbar theme attribute resolves to 0, primaryColor keeps its previous
            // value.
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else
      {
         primaryColor = color;
      }

      // Determine the color for the mode indicators
      secondaryColor = primaryColor;
      // secondaryColor equals primaryColor unless the toolbar theme resolves and supplies its own.
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }

      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null)
      {
         playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null)
      {
         pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
      {
         titleView.setTextColor(primaryColor);
      }

      TextView currentView = (TextView) findViewById(R.id.time_current);
      if (currentView != null)
      {
         currentView.setTextColor(primaryColor);
      }

      ImageView prevIcon = (ImageView) findViewById(R.id.prev);
      if (prevIcon != null)
      {
         prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextIcon = (ImageView) findViewById(R.id.next);
      if (nextIcon != null)
      {
         nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null)
      {
         totalView.setTextColor(primaryColor);
      }
   }

   /**
    * Returns true if the app is currently playing a track from this activity's playlist.
    */
   private boolean isPlayingPlaylist()
   {
      // True only when service and list both exist and the list reports it is the same as the
      // service's list.
      return (playbackService != null) && (playlist != null) &&
         playlist.isSameAs(playbackService.getPlaylist());
   }

   /**
    * True if we are bound to the playback service.
    */
   private boolean serviceBound = false;

   /**
    * True after bindService() but before it completes.
    */
   private boolean serviceBindPending = false;

   // The context menu request waiting for a permission
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Request code for the modify-settings screen, checked in onActivityResult.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Menu groups used on context menu. App bar menu is wired up in XML.
   private static final int MENU_GROUP_RINGTONE = 1;
   /**
    * Ringtone, notification and alarm group numbers are also used as permission request codes and
    * as the pending request code.
    */
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_INFO = 6;
   private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
   private static final int MENU_GROUP_CACHE = 12;
   private static final int MENU_GROUP_CLEAR = 13;
   private static final int MENU_GROUP_PLAY_NOW = 14;
   private static final int MENU_GROUP_QUEUE = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_RESET_POSITION = 18;
   private static final int MENU_GROUP_DELETE = 19;

   // Dialogs
   private static final int DIA_TRACK_INFO = 2;
   /**
    * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
    * switch on them.
    */
   private static final int DIA_GET_TRACK_INFO = 3;

   /**
    * May be replaced wholesale by a loaded or expanded list, or by the service's own list after
    * binding.
    */
   private Playlist playlist;

   private PlayerType playerType = PlayerType.STREAM;

   // Playback object
   private AudioService playbackService;

   // The cache service
   private AudioCacheService cacheService;
   private CacheSession cacheBinding;

   /**
    * Cached title view; null means setTitleText looks it up again, and onStop and playTrackAt
    * clear it to force a fresh title.
    */
   private TextView titleText;

   private SeekBar seekBar;
   private TextView currentTimeText;
   /**
    * Looked up lazily by setTotalTimeText.
    */
   private TextView totalTimeText;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Background color of music controls
   private int toolbarColor;
   /**
    * Placeholder colors used until applyColorScheme, called from onCreate, sets the theme or
    * swatch colors.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;

   // Menu items
   private MenuItem refreshMenuItem;

   /**
    * Set when the spinner is requested before the menu exists; onCreateOptionsMenu starts the
    * spinner and clears it.
    */
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   /**
    * Whether the list comes from the manager; decides saving in onStop and the catch-up in
    * onRestart.
    */
   private boolean playlistExpandable;

   /**
    * Saved with instance state so the info dialog is refilled after rotation.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the info dialog, saved on rotation and reset to 0 for each new track.
    */
   int trackInfoScrollY;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched; null when no lookup is running.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup task, cancelled by the progress dialog's cancel listener and in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Saved with instance state; isHtmlChanged compares stream URIs against it.
    */
   volatile String lastBadHtml;

   /**
    * Created on the thread that builds the activity, its main thread, so posted runnables run on
    * the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Toggled on each blink tick to alternate the current time between visible and invisible.
    */
   private boolean blinkVisible = false;

   /**
    * One Toast is reused so a new message replaces the text of the same toast.
    */
   private Toast toast = null;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private boolean pendingRefresh;

   private int lastRotation = -1;

   /**
    * All share and sound menu entries are enabled; each flag is checked both when the menu is
    * built and when an item is chosen.
    */
   private boolean shoullShowShareItem = true;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Last text given to setTitleText; saved with instance state and compared with the no-track
    * string.
    */
   private String statusText;

   // Blinks the current time while paused
   private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
   {
      // Each tick flips the current time's visibility, producing the blink shown while paused.
      @Override
      public void run()
      {
         if (currentTimeText != null)
         {
            if (blinkVisible)
            {
               currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Kept so onStop can cancel it; a new task is created on every cache service connection.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Gets the current time from the playback service and applies it to the seek bar.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // Reads the service position each run; -1 shows "0:00".
         if (playbackService != null)
         {
            if (seekBar != null)
            {
               int currentMilliseconds = playbackService.getPosition();
               if (currentMilliseconds != -1)
               {
                  seekBar.setProgress(currentMilliseconds);
                  setCurrentTimeText(TimeFormatter.format(currentMilliseconds));
               }
               else
               {
                  seekBar.setProgress(currentMilliseconds);
                  setCurrentTimeText("0:00");
               }

               // Poll again while playing
               if (playbackService.isPlaying())
               {
                  // Re-posts itself every 1000 ms only while playing, so polling stops on its own
                  // after pause or stop.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   private AudioServiceReceiver playbackReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Starts playing the track at the given position.
    *
    * @param position the position of the track you wish to play
    */
   private void playTrackAt(int position)
   {
      if (playlist != null)
      {
         // The index is set before the service is told, so the adapter highlights the chosen row.
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The service is used only when the adapter has an item at that position and the service is
      // bound.
      AudioItem selectedItem = (listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null);
      if (selectedItem != null && playbackService != null)
      {
         playbackService.setPlaylist(playlist);
         playbackService.startIndex = 0;
         // Autoplay is turned off before the explicit play request, which carries the track index.
         playbackService.setAutoPlay(false);

         Intent startIntent = new Intent(playbackService.getPlayAction(),
                                         null, this, playbackService.getClass());
         startIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
         startService(startIntent);

         // Cleared so updateSeekBar sets the new now-playing title.
         titleText = null;
         // If the service is not bound yet, bindService with the play intent connects it and
         // onServiceConnected updates the UI; otherwise the seek bar is updated now.
         if (!serviceBound)
         {
            serviceBindPending = true;
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateSeekBar();
         }
      }
   }

   /**
    * Asks the playlist manager to expand the playlist from the resources.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audio272110_PlaylistManager.class);

      // Pass the list to expand to the service
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio272110/playlist_755302_544913_272110";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      // The manager gets an empty list carrying the key, source, modes and class name; the intent
      // supplies the four resource array ids.
      Audio272110_PlaylistManager.setPlaylist(expander.build());
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio272110_track_files);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio272110_track_titles);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio272110_track_descriptions);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio272110_track_types);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272110_playlist.json");
      // The manager is asked to save after expanding, so the expanded branch of
      // PlaylistManagerReceiver does not call savePlaylist itself.
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Show the refresh progress
      showRefreshAction();
   }

   /**
    * Requests the saved playlist if it is not older than the given age.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272110.PlaylistManager.action.LOAD",
                                 null, this, Audio272110_PlaylistManager.class);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272110_playlist.json");
      // 0 is used while track info is shown or pending; onCreate and onRestart otherwise pass one
      // day.
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Initializes the adapter on the activity's recycler view
    */
   private void refreshAdapter()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            // The adapter is created once with this activity as both click listener and context
            // menu listener; later calls only swap its list.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                         this, this,
                                                         playlist, R.layout.audio_list_row_audio272110));
         }
         else
         {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
            {
               listAdapter.setPlaylist(playlist);
            }
         }

         // Restore the list position from before onPause()
         final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
         if (sharedPref != null)
         {
            // Restores the row saved by savePlaybackState, defaulting to the top when nothing was
            // saved.
            int savedItem = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(savedItem);
            }
         }

         if (pendingRefresh && playlist != null && playbackService != null)
         {
            boolean isPlayingList = playlist.isSameAs(playbackService.getPlaylist());
            if (playbackService.isStopped() || (playbackService.isPaused() && !isPlayingList))
            {
               playTrackAt(0);
            }
            pendingRefresh = false;
         }
      }
   }

   /**
    * Saves the list position and the playlist's state and current track.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved; NO_POSITION, for an empty or unlaid list, becomes
         // 0.
         int savedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (savedItem == RecyclerView.NO_POSITION)
         {
            savedItem = 0;
         }

         final SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
         if (sharedPrefs != null)
         {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
               // commit writes synchronously, so the values are on disk before onPause returns.
               prefsEditor.putInt("listIndex", savedItem);

               if (playlist != null)
               {
                  prefsEditor.putString("playerState", playlist.playbackState.name());
                  prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // Save all the changes
               prefsEditor.commit();
            }
         }
      }
   }

   /**
    * Connection to the playback service
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The binder carries a reference to the service; serviceBound becomes true only here, not
         // when bindService is called.
         playbackService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;

         updateSeekBar();

         // A paused service makes the current time blink at once.
         if (playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         if (playlist != null && playbackService != null)
         {
            Playlist serviceList = playbackService.getPlaylist();
            // A service with a non-empty list keeps it; a service with no list or an empty one
            // receives this activity's list.
            if (serviceList != null && serviceList.size() != 0)
            {
               // Use the service's list if it is this activity's list
               if (playlist.isSameAs(serviceList))
               {
                  // If the service already plays this list, the activity adopts the service's copy
                  // so the rows show its live state.
                  playlist = serviceList;
                  playbackService.startIndex = 0;
                  playbackService.setAutoPlay(false);
                  PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (listAdapter != null)
                  {
                     listAdapter.setPlaylist(serviceList);
                  }
               }
            }
            else
            {
               playbackService.setPlaylist(playlist);
               playbackService.startIndex = 0;
               playbackService.setAutoPlay(false);
            }

            if (pendingRefresh)
            {
               playTrackAt(0);
               pendingRefresh = false;
            }
         }

         // The indicators are repainted from preferences once the service is connected.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only serviceBound is cleared; playbackService is kept until onDestroy clears it.
         serviceBound = false;
      }
   };

   /**
    * Connection to the cache service
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         // The cache service is pointed at this activity's own cache file before the sync task
         // reads its entries.
         cacheService.requestCacheFile("Audio272110_cache.dat");

         cacheSyncTask = new CacheSyncTask();
         // The task reaches the activity's list and services through this field instead of holding
         // the outer instance.
         cacheSyncTask.audio = Audio272110.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Clears the bound flag so the next onStart binds the cache service again.
         cacheBound = false;
         cacheBinding = null;
      }
   };

   /**
    * True if we are bound to the cache service.
    */
   private boolean cacheBound;

   /**
    * Returns true if the cached file for the given URI exists.
    */
   private boolean isFileCached(String uri)
   {
      // False when there is no cache service or the URI is null or empty; otherwise the result
      // depends on the file existing on disk.
      return cacheService != null && uri != null && uri.length() > 0 &&
         new File(cacheService.getFilePath(uri)).exists();
   }

   /**
    * Reads the name stored by setRepeatMode, defaulting to OFF; valueOf throws if a stored name is
    * not a RepeatMode constant.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences sharedPreferences =
         getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         mode = Playlist.RepeatMode.valueOf(
            sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (playbackService != null)
         {
            mode = playbackService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Reads the name stored by setShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences sharedPreferences =
         getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         mode = Playlist.ShuffleMode.valueOf(
            sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (playbackService != null)
         {
            mode = playbackService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void updateModeIndicators()
   {
      // Both indicators follow preferences, the single source used for the modes throughout this
      // activity.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
   }

   /**
    * Updates the shuffle indicator
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         // The active shuffle mode is tinted primary and the inactive one secondary.
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Updates the repeat indicator
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode mode)
   {
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
         // differ only in tint.
         switch (mode)
         {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               repeatIcon.setColorFilter(accentColor);
               repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets shuffle mode.
    *
    * @param message the notification, or null if there should be no feedback
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Shuffling the activity's list here means the service list below needs no second
            // shuffle when it has the same order.
            playlist.shuffle();
         }
      }

      // Keep the player current
      Playlist serviceList = null;
      // The service's own list gets the same mode, so the next track follows it.
      if (playbackService != null)
      {
         serviceList = playbackService.getPlaylist();
      }
      if (serviceList != null)
      {
         serviceList.shuffleMode = mode;
         // Shuffle the service's list unless it is this activity's list, which was shuffled above
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
         {
            serviceList.shuffle();
         }
      }

      // Update the GUI indicator
      updateShuffleIndicator(mode);

      // The mode is stored so loadShuffleMode, menu checks and indicators all agree after a
      // restart.
      SharedPreferences sharedPreferences =
         getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Display the status message
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Sets repeat mode.
    *
    * @param message the toast message, or null if you shouldn't display one
    */
   private void setRepeatMode(Playlist.RepeatMode mode, final String message)
   {
      // The service gets the mode first, then the activity's list, so both repeat the same way.
      if (playbackService != null)
      {
         playbackService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      // Update the GUI indicator
      updateRepeatIndicator(mode);

      SharedPreferences sharedPreferences =
         getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // Display the status message
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            // Created once with empty text; later calls only change its text and show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Shows the pause button while this activity's list is playing, else the play button.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button appears only when the service is playing and playing this activity's
      // list; every other case shows play.
      boolean shouldDisplayPause = isPlaying && isPlayingPlaylist();

      // Manage the play button
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (shouldDisplayPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      // Manage the pause button
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (shouldDisplayPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Paired with stopBlinking; onStop also stops the timer directly.
    */
   private void startBlinking()
   {
      if (blinkRunnable != null)
      {
         blinkRunnable.start();
      }
   }

   private void stopBlinking()
   {
      // The time is made visible after stopping, since the last tick may have hidden it.
      if (blinkRunnable != null && currentTimeText != null)
      {
         blinkRunnable.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Zeroes the bar and the current time text when the service stops.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Receives the playback service's broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Every broadcast is ignored unless the service is playing this activity's list, so
         // another screen's playback never changes this UI.
         if (isPlayingPlaylist())
         {
            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
            {
               String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
               intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
               // valueOf maps the state name to the service's PlaybackState constant.
               switch (AudioService.PlaybackState.valueOf(stateName))
               {
                  case Preparing:
                     // Preparing shows the new title, the pause button and a zeroed position while
                     // the track loads.
                     if (playbackService != null)
                     {
                        setTitleText(playbackService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     // Stopping clears the title unless it is the no-track placeholder.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTitleText("");
                     }
                     break;

                  case Playing:
                     // Playing refreshes the bar, which also starts the once-per-second position
                     // polling.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               // Notify the adapter
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               // Each state change redraws the rows so the current row shows its new state.
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }

            // Update the position
            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // The position extra is in milliseconds, the same unit used by seekBar.setMax
                  // with the duration.
                  int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            }

            // Update the text
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track string; while stopped with some other status
               // shown, the title is cleared instead.
               if (text == null || text.length() == 0)
               {
                  text = getString(R.string.no_track);
               }
               else if (playbackService != null &&
                        playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
               setTitleText(text);
            }

            // Display an error
            else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action) &&
                     "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
            {
               // A null message leaves the current title in place.
               String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
               if (message != null)
               {
                  setTitleText(message);
               }
            }
         }
      }
   }

   /**
    * Receives the cache service's broadcasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Updates the current track title, current time, total time and seek bar.
    */
   private void updateSeekBar()
   {
      // Looked up on every call because onStop sets the field to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (playbackService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);

            if (playbackService.hasTrack())
            {
               // The bar's maximum is the track duration in milliseconds, so progress values are
               // positions in the track.
               seekBar.setMax(playbackService.getDuration());

               // The title is read from the service only when the cached view was cleared, as
               // after onStop or playTrackAt.
               if (titleText == null)
               {
                  setTitleText(playbackService.getNowPlayingText());
               }

               // Update the seek bar position
               int currentMilliseconds = playbackService.getPosition();
               // -1 from getPosition means no position is known, shown as 0:00.
               if (currentMilliseconds != -1)
               {
                  seekBar.setProgress(currentMilliseconds);
                  setCurrentTimeText(TimeFormatter.format(currentMilliseconds));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // Update the total time
               int totalMilliseconds = playbackService.getDuration();
               if (totalMilliseconds != -1)
               {
                  setTotalTimeText(TimeFormatter.format(totalMilliseconds));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // Polling starts only while playing; progressRunnable re-posts itself while that
               // holds.
               if (playbackService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // Allow the user to change the seek position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
               {
                  // Only user drags seek, and only when the service plays this list; the time text
                  // still follows the thumb in any case.
                  if (fromUser && playbackService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        playbackService.seekTo(progress);
                     }

                     // Update the time text
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar)
               {
               }
            });

            // Update the button drawables
            updatePlayPauseButtons(playbackService.isPlaying());
         }
         else
         {
            // Disabled when the service is missing or playing some other list, so the bar cannot
            // seek another screen's track.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Updates the time text
    *
    * @param text the text
    */
   private void setCurrentTimeText(String text)
   {
      // Looked up once and cached; the blink timer also uses this field.
      if (currentTimeText == null)
      {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeText != null)
      {
         currentTimeText.setText(text);
      }
   }

   /**
    * Updates the total time text
    *
    * @param text the text
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeText == null)
      {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeText != null)
      {
         totalTimeText.setText(text);
      }
   }

   private void setTitleText(String text)
   {
      // Stored before the view check, so the text is still saved with instance state even when the
      // view is missing.
      this.statusText = text;
      if (titleText == null)
      {
         titleText = (TextView) findViewById(R.id.track_title);
      }
      if (titleText != null)
      {
         titleText.setText(text);
      }
   }

   /**
    * Shows the refresh progress, or remembers to show it once the menu exists
    */
   private void showRefreshAction()
   {
      // With the menu item present the spinner starts now; otherwise the flag lets
      // onCreateOptionsMenu start it.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Hides the refresh progress
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared even when the item is missing, so a later menu creation does not start a spinner
      // that is no longer wanted.
      startProgressWhenReady = false;
   }

   /**
    * Brings the cache state of the playlist's items in line with the files and the player.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Set by cacheConnection before execute; the background work reads the list and services
       * through it.
       */
      Audio272110 audio;

      @Override
      protected Boolean doInBackground(Void... params)
      {
         boolean listChanged;
         // Without a list or a cache service nothing is checked and false is returned.
         if (audio.playlist != null && audio.cacheService != null)
         {
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audio.playbackService != null)
            {
               // Get the current item
               boolean isPlayingList = audio.playlist.isSameAs(audio.playbackService.getPlaylist());
               // When the service plays another list, AudioItem.empty() stands in so no row counts
               // as current.
               AudioItem currentItem = (isPlayingList ?
                                        audio.playbackService.getCurrentItem() : AudioItem.empty());

               int count = audio.playlist.size();
               listChanged = false;
               // The loop checks isCancelled each pass, so onStop's cancel ends the scan between
               // items.
               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem item = audio.playlist.getItem(index);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrentItem = item.matches(currentItem);

                     if (audio.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = audio.cacheService.getItem(uri);

                        // Drop the cached flag if the file is gone
                        if (cacheItem.downloaded && !(cachingEnabled && audio.isFileCached(uri)))
                        {
                           // The downloaded flag is dropped when caching is off or the file is
                           // gone, so the row no longer shows as cached.
                           audio.cacheService.setDownloaded(uri, false);
                           listChanged = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // With auto-download on, queued cacheable items that are not live streams
                        // are sent to download.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                           {
                              audio.cacheService.download(item.uri, false, false);
                           }
                        }

                        // An item that was playing but isn't now is stopped
                        else if ((status == CacheItem.CacheState.PLAYING ||
                                  status == CacheItem.CacheState.STREAMING) &&
                                 (!isPlayingList || !isCurrentItem))
                        {
                           // A row still marked playing or streaming that is no longer current is
                           // set to STOPPED.
                           audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           listChanged = true;
                        }
                     }

                     // If it's the current item, update the item state
                     if (isPlayingList && isCurrentItem)
                     {
                        // The current item's cache state mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (audio.playbackService.isPlaying())
                        {
                           if (audio.playbackService.isStreaming())
                           {
                              audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              listChanged = true;
                           }
                           else
                           {
                              audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              listChanged = true;
                           }
                        }
                        else if (audio.playbackService.isPaused())
                        {
                           audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           listChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Not running, just make sure the cached files are still there
               int count = audio.playlist.size();
               listChanged = false;
               // With no service, only the downloaded flags are checked against the files on disk.
               for (int index = 0; index < count && !isCancelled(); index++)
               {
                  AudioItem item = audio.playlist.getItem(index);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (audio.cacheService.contains(uri) && audio.cacheService.getItem(uri).downloaded &&
                         !(cachingEnabled && audio.isFileCached(uri)))
                     {
                        audio.cacheService.setDownloaded(uri, false);
                        listChanged = true;
                     }
                  }
               }
            }
         }
         else
         {
            listChanged = false;
         }

         // Return whether anything changed
         return listChanged;
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Boolean listChanged)
      {
         // The list is redrawn only when something changed and the task was not cancelled, so a
         // stopped activity is not touched.
         if (!isCancelled() && listChanged && audio.recyclerView != null)
         {
            // Update the list to show any changes
            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
