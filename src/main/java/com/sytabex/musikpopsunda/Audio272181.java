/*
 * Runs a music screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, with shuffle, repeat, sharing, ringtone setting and a track info dialog. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable says
 * so, requested from Audio272181_PlaylistManager with LOAD, EXPAND and SAVE intents, whose results
 * arrive as broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop saves the playlist and undoes each. Shuffle and repeat
 * modes live in STATE_PREFS_NAME preferences and are reread whenever they are used.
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
import android.content.pm.PackageManager;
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

public class Audio272181 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   @Override
   protected boolean getHandleCustomWindowColor() {
      // Answers false on every call; the local variable holds nothing but that constant.
      boolean handle = false;
      return handle;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The analytics title reads the same string resource that onCreate passes to
      // setToolbarTitle, so editing that resource changes both.
      int resid = R.string.Audio272181_activity_title;
      return getString(resid);
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come straight from the activity_000_classes string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is asked of the static parentResolver shared by all instances, keyed with the
      // string "material".
      boolean reachable = parentResolver.isReachable(this, "material");
      return reachable;
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int primary) {
      // A swatch of -1 means none was supplied, so toolbarColor and the controls background keep
      // their values; applyToolbarColors still runs, and with a primary of -1 it falls back to the
      // toolbar theme's color.
      if (swatch != -1) {
         toolbarColor = swatch;

         // tint the music controls with the toolbar swatch
         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
         // The controls layout exists only if the ViewStub in onCreate inflated, so this lookup
         // may return null and the background is then left alone.
         if (ll != null) {
            int color = toolbarColor;
            ll.setBackgroundColor(color);
         }
      }

      applyToolbarColors(primary);
   }

   /**
    * Settles primaryColor, derives secondaryColor from it, then tints play, pause, previous, next,
    * the title and both time texts with the primary color and the shuffle and repeat indicators
    * with the secondary one. It is called from onCreate with -1 and from onToolbarSwatchReady.
    * When primary is -1 and the toolbar_theme attribute resolves to 0, primaryColor keeps whatever
    * it held, at first its field default, and secondaryColor simply copies it. Every lookup is
    * null-checked because any control may be absent.
    */
   private void applyToolbarColors(int primary) {

      // take the primary color from the toolbar theme if none is given
      if (primary == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else {
         primaryColor = primary;
      }

      // without a toolbar theme, primary and secondary colors are the same
      secondaryColor = primaryColor;

      // determine secondary color from the toolbar theme
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // The theme is resolved again only after primaryColor is settled, because getSecondaryColor
      // is computed from that primary color; moving this above the first block would derive it
      // from a stale value.
      if (theme != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }


      // Play button and pause overlay
      ImageView buttonView = (ImageView) findViewById(R.id.play);
      if (buttonView != null) {
         // SRC_IN keeps the icon's shape from its alpha and replaces its colors with primaryColor,
         // so the drawable's own tint has no effect.
         buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonView = (ImageView) findViewById(R.id.pause);
      if (buttonView != null) {
         buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }


      // alter colors of title and current time
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      // Previous and Next buttons
      buttonView = (ImageView) findViewById(R.id.prev);
      if (buttonView != null) {
         buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonView = (ImageView) findViewById(R.id.next);
      if (buttonView != null) {
         buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }


      // shuffle and repeat buttons
      buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
      // Shuffle and repeat start in the secondary color; updateShuffleIndicator and
      // updateRepeatIndicator later switch them to primaryColor when a mode is on, so both places
      // must use the same pair of fields.
      if (buttonView != null) {
         buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonView = (ImageView) findViewById(R.id.indicator_repeat);
      if (buttonView != null) {
         buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      // alter color of time total
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   /**
    * Wires the controls, sets up the list, restores saved state, then obtains the playlist either
    * synchronously from resources or asynchronously from the manager; color tinting runs last so
    * every control it touches has already been inflated.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio272181_activity_title);

      //=========================
      // Setup Main Layout
      //=========================

      // inflate music_controls
      ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlStub != null) {
         controlStub.setLayoutResource(R.layout.music_controls);
         // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id written in the
         // music_controls layout rather than overriding it; onToolbarSwatchReady later looks up
         // R.id.music_controls as a LinearLayout.
         controlStub.setInflatedId(-1);
         View v = controlStub.inflate();
         if (v == null) {
            controlStub.setVisibility(View.GONE);
         }
      }

      // setup other music_controls
      if (playButton == null) {
         // Play and pause are kept in fields because updatePlayPauseButtons flips their visibility
         // repeatedly; the other buttons only need a click listener, so a local variable suffices
         // for them.
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button;

      button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }


      //================================
      // RecyclerView
      //================================
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // recyclerView is used without a null check here and in many later methods, so the
      // audio_main layout must contain R.id.recycler. setHasFixedSize tells RecyclerView that
      // adapter changes never alter its own size, letting it skip a full relayout on
      // notifyDataSetChanged.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      // layoutManager is kept in a field because savePlaybackState reads the first fully visible
      // row from it and refreshList scrolls it back to that saved row.
      recyclerView.setLayoutManager(layoutManager);

      //=========================
      // Restore State if Avail.
      //=========================

      // initialize defaultColor
      if (defaultColor == -1) {
         // -1 is the unset marker from the field initializer; the color computed here is later
         // passed to AppUtils.getAppName when share text falls back to the app name.
         defaultColor = AppUtils.getDefaultColor(this);
      }

      boolean trackInfoPending;
      // A saved bundle means the activity is being recreated, for example after rotation, so
      // dialog, title and refresh-menu state are read back under the same keys onSaveInstanceState
      // wrote.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key "LastBad7Html" must stay identical to the one written in onSaveInstanceState; a
         // mismatch silently restores null.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // remember if we were getting TrackInfo
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // trackInfoPending is true when a fetch was in flight or the info dialog was open.
         // Example: a saved GettingTrackInfo item with ShowingTrackInfo false still yields true,
         // and further down that switches the playlist load age to 0.
         trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;

         // restore track info
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // The default of 0 covers states where no scroll offset was saved because the info dialog
         // was not open.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // The title view is refilled from the saved status so a recreated screen shows the
            // same text, including an error message, before any broadcast arrives.
            setTitleText(statusText);
         }

         // refresh menu state if not ready earlier
         progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // progressShowing remembers a refresh animation requested before the menu existed;
         // onCreateOptionsMenu applies it once refreshMenuItem is available.
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         // Restored here so the branch below for a manager that is still loading, which skips
         // recomputation when a bundle exists, still has the right value.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }

      // pendingRefresh starts false on every creation; refreshList and the service connection read
      // it to decide whether to start track 0 themselves.
      pendingRefresh = false;

      // setup playlist
      if (!Audio272181_PlaylistManager.isLoading(this)) {

         // determine from track types if the list has expandable playlists
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio272181_track_types,
                                                    R.array.Audio272181_track_files);

         // In this branch no playlist is built here: the manager answers asynchronously, and until
         // its loaded or not-loaded broadcast arrives playlist stays null and refreshList has not
         // attached an adapter.
         if (playlistExpandable) {
            // an expandable playlist needs the refresh action
            needRefreshAction = true;

            // The age limit is PLAYLIST_MAXIMUM_AGE, 1000 × 60 × 60 × 24 = 86,400,000 ms, on a
            // plain start, but 0 when the track info dialog is being restored, so the manager
            // receives a different MAX_AGE_MILLISECS in those two cases.
            long maximumAge = (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAXIMUM_AGE : 0L;

            // load saved playlist, the result arrives as a broadcast
            loadPlaylist(maximumAge);
         }

         // playlist not expandable, build it from resources
         else {
            // A non-expandable playlist is built synchronously from the file, title, description
            // and type resource arrays, tagged with PLAYLIST_ID and this class name, and given the
            // persisted shuffle and repeat modes before refreshList attaches it to the
            // RecyclerView.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = PLAYLIST_ID;
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                              R.array.Audio272181_track_files,
                                              R.array.Audio272181_track_titles,
                                              R.array.Audio272181_track_descriptions,
                                              R.array.Audio272181_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = loadShuffleMode();
            resourceExpander.repeatMode = loadRepeatMode();
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      }

      // playlist manager is already loading
      else {

         // determine from track types if the list has expandable playlists
         if (savedInstanceState == null) {
            // The manager is already loading, so its finished result reaches
            // PlaylistManagerReceiver once onStart registers it; without a bundle the expandable
            // flag is recomputed, and the chained assignment gives needRefreshAction the same
            // value.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio272181_track_types,
                                                                           R.array.Audio272181_track_files);
         }

         // animate refresh button if expanding
         if (Audio272181_PlaylistManager.isExpanding(this)) {
            // The menu does not exist yet at this point, so showRefreshMenu only sets
            // progressShowing and onCreateOptionsMenu starts the animation later.
            showRefreshMenu();
         }
      }

      // use music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The cast assumes contentAdLayout names a LinearLayout in the audio_main layout.
      AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The display rotation is stored in rotation, which stays -1 when no default display is
      // returned.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // Colors are applied once with -1 so the theme's primary color is used until
      // onToolbarSwatchReady supplies a swatch.
      applyToolbarColors(-1);
   }

   /**
    * Connects the screen to its services and broadcasts for the visible period: binds AudioService
    * and AudioCacheService, registers the player-state, ringtone and playlist-manager receivers,
    * and refreshes the seek bar. Each step is guarded so a second onStart without an onStop does
    * not repeat it, and onStop undoes them in turn. The final updateSeekBar runs before the new
    * binding completes, using whatever audioService reference is left, and onServiceConnected runs
    * it again once connected.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // streamMode is reread from PodcastPreferences on every start, so a player-type change made
      // elsewhere applies the next time this screen becomes visible.
      streamMode = PodcastPreferences.getPlayerType(this);

      // if service not already bound
      if (!serviceBound && !serviceBindRequested) {

         // bind to service
         serviceBindRequested = true;
         // serviceBindRequested is set before bindService so a repeated onStart does not bind
         // again while the first connection is pending; onStop clears both flags after unbinding.
         // The START action and a PLAYER_TYPE of 0 travel with the bind intent itself.
         Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

         // bind to service
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // bind to the cache service
      if (!cacheServiceBound) {
         // The guard reads cacheServiceBound, which becomes true only inside
         // cacheConnection.onServiceConnected.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // subscribe to player state
      if (audioServiceReceiver == null) {
         // All five AudioService broadcasts go to AudioServiceReceiver, which ignores each of them
         // unless the service is playing this screen's playlist.
         IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
         filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // remember it
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
      }

      // subscribe to set ringtone service
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // remember it
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
      }

      // subscribe to playlist manager broadcasts
      if (playlistManagerReceiver == null) {
         // PlaylistManagerReceiver handles the loaded, not loaded, saved, expanded and error
         // results; saved is the only one it leaves without effect.
         IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // remember it
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
      }

      // refresh seek bar
      updateSeekBar();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Playback state is saved on each pause, so the list row and current track are stored even if
    * the process ends before onStop; retainingConfig is cleared here and set again by
    * onRetainCustomNonConfigurationInstance.
    */
   @Override
   protected void onPause() {
      super.onPause();

      // save current playback state
      savePlaybackState();
      retainingConfig = false;
   }

   /**
    * Writes the keys onCreate reads back, so each key name here must match the one there.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // save status of finding track info
      if (trackInfoItem != null) {
         // trackInfoItem is written only when non-null, so on restore getParcelable returns null
         // when no fetch was pending.
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      // save track info
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is captured only while the info dialog is open; otherwise nothing is
      // written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // copy state of refresh menu
      outState.putBoolean("StartProgressWhenActionReady", progressShowing);
      // The refresh flags and playlistExpandable are saved so a recreated activity whose manager
      // is still loading can skip recomputing them in onCreate.
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saving the playlist comes first, while playlist still holds the current state; then the cache
    * task is cancelled, both services are unbound and the receivers unregistered, each followed by
    * resetting its flag or field so onStart can redo it. audioService itself stays set until
    * onDestroy.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // save playlist if playlist is expandable
      if (playlistExpandable &&
         !Audio272181_PlaylistManager.isSaving(this)) {
         // The save is skipped when the manager reports a save already running, so quick stop and
         // start cycles do not queue duplicate saves.
         savePlaylist();
      }

      // cancel cache updates
      if (cacheUpdateTask != null) {
         // Cancelling ends the task's loop at its next isCancelled check, and cancel(true) also
         // interrupts its worker thread.
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // destroy service connection
      if (serviceBound) {
         // Both bind flags are cleared so the next onStart binds again.
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }

      // unregister supporting receivers
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // no longer holding these references
      titleView = null;
      // titleView and seekBar are dropped so the next setTitleText or updateSeekBar looks them up
      // again; a null seekBar also ends the progressUpdater chain, which checks it before
      // reposting.
      seekBar = null;

      // hideRefreshMenu also clears progressShowing, so the next onCreateOptionsMenu does not
      // start the animation unless showRefreshMenu is called again.
      hideRefreshMenu();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // cancel track info task
      if (trackInfoTask != null) {
         // The running track info task is cancelled and both its references cleared, leaving no
         // pending item for a later onPrepareDialog.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;

      audioService = null;
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The share item is forced into the action bar with its own icon when shareActionEnabled and
    * removed otherwise. The refresh item is kept only when needRefreshAction, and its reference is
    * what showRefreshMenu and hideRefreshMenu animate. The result comes from the base class's
    * three-argument overload, which also receives the inflater.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // change share item on action bar
      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {

            // always show the share action
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      // remove share if not configured
      else {
         menu.removeItem(R.id.share);
      }

      // setup refresh button if needed
      if (needRefreshAction) {
         // refreshMenuItem is assigned before showRefreshMenu so the animation recorded earlier in
         // progressShowing is applied to the real item.
         refreshMenuItem = menu.findItem(R.id.refresh);

         // begin animation immediately if necessary
         if (progressShowing) {
            showRefreshMenu();
         }
      }

      // no refresh button
      else {
         refreshMenuItem = null;
         // Without the refresh action refreshMenuItem is null, so later showRefreshMenu calls only
         // set progressShowing.
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries mirror the
	 * persisted modes rather than any in-memory copy. Example: a stored REPEAT_MODE of ALL_TRACKS
	 * checks repeat_mode_all.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

      // have shuffle mode menu item show current state
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu itemMenu = item.getSubMenu();
         if (itemMenu != null) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Any shuffle mode other than SEQUENTIAL is shown as on.
            int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = itemMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      // have repeat mode menu item show current state
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu itemMenu = item.getSubMenu();
         if (itemMenu != null) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int id = 0;
            switch (repeatMode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               // An unknown repeat mode is shown as off.
               default:
                  id = R.id.repeat_mode_off;
            }

            item = itemMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Each case sets handled when this activity consumed the item; anything left false falls
      // through to the base class.
      boolean handled = false;

      int id = item.getItemId();
      switch (id) {

         case R.id.goto_current_track: {
            // The item only shows a toast; no scrolling or selection happens here.
            handled = true;

            // show message for no current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;

         case R.id.share: {
            handled = true;

            // send out intent to share music
            String message = "";

            // The share text prefers the service: its now-playing title wrapped in listening_to
            // unless it equals the no_track string, then the URI for remote items. Example: title
            // "Song" on a remote item gives listening_to("Song"), a space and the item's uri.
            if (audioService != null && audioService.hasTrack()) {

               // include name and url of stream or current track
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     message = getString(R.string.listening_to, title);
                  }
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += currentItem.uri;
               }
            }

            // or use selection if no stream
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Without a service track the playlist's selected item is described by
               // buildNowPlayingText instead.
               message = buildNowPlayingText(playlist.getCurrentItem());
            }

            // provide something if no current track
            if (message.length() == 0) {
               // An empty message falls back to listening_to with the app name, so the share
               // intent gets that rather than empty text.
               String appName = AppUtils.getAppName(this, defaultColor);
               message = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
         }
         break;

         case R.id.refresh: {
            // The list position is saved first because expandPlaylist replaces the playlist, and
            // refreshList scrolls back to the saved row when the expanded list arrives.
            handled = true;

            // save configuration whenever expanded
            savePlaybackState();

            // expand playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
         }
         break;

         case R.id.shuffle_mode_on: {
            // The shuffle entries leave handled false, so after the mode changes the item also
            // reaches the base class.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         }
         break;

         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         }
         break;

         case R.id.repeat_mode_off: {
            // Repeat changes need a playlist; without one the item goes to the base class and no
            // mode is stored.
            handled = playlist != null;
            if (handled) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
         }
         break;

         case R.id.repeat_mode_single: {
            handled = playlist != null;
            if (handled) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
         }
         break;

         case R.id.repeat_mode_all: {
            handled = playlist != null;
            if (handled) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
         }
         break;

         case R.id.stop: {
            if (audioService != null) {
               // Stop is sent as a service start command with the stop action, and the item counts
               // as handled even when no service is bound.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
         }
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // retainingConfig marks a retained configuration change; onPause resets it to false.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are refreshed on return; a resource-built list is left as is and
      // AdManager.refresh is skipped for it.
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio272181_PlaylistManager.readStatus(this);
         // EXPANDED triggers a new expansion and SAVED a reload limited to PLAYLIST_MAXIMUM_AGE;
         // any other status leaves the current list in place.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAXIMUM_AGE);
         }
      }
   }

   /**
    * Each of the three request codes maps to one RingtoneManager type and uses pendingRequestArg,
    * the track index stored by ensureStoragePermission. Denied or empty results do nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case RequestCodes.SET_RINGTONE_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
         } break;

         case RequestCodes.SET_NOTIFICATION_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
         } break;

         case RequestCodes.SET_ALARM_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
         } break;

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         } break;
      }

      // The pending pair is reset after every result, granted or not, and also after codes handled
      // by the base class.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   private void ensureStoragePermission(int requestCode, int arg) {
      // Code and index are stored before anything else because the dialog and permission callbacks
      // run later and read these fields, not the parameters.
      pendingRequestCode = requestCode;
      pendingRequestArg = arg;
      // Without storage permission the method shows an explanation or asks directly; with it,
      // setItemAsSound runs at once. Example: ringtone for row 4 with permission already granted
      // calls setItemAsSound(4, TYPE_RINGTONE) immediately.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Permission is not granted
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                     switch(button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // pendingRequestCode is read at click time; it still equals requestCode
                           // unless another request overwrote it in the meantime.
                           ActivityCompat.requestPermissions(Audio272181.this,
                                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             pendingRequestCode);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                           // Declining clears the pending pair so a later permission result or
                           // onActivityResult cannot act on this track.
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;
                        } break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dlgerface) {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                  }
               });
         }

         // no explanation needed, request permission
         else {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      } else {
         // Request has already been granted so go ahead and set ringtone
         switch (requestCode) {
            case RequestCodes.SET_RINGTONE_PERMISSION: {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            } break;

            case RequestCodes.SET_NOTIFICATION_PERMISSION: {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            } break;

            case RequestCodes.SET_ALARM_PERMISSION: {
               setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            } break;
         }

         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Asks the user to open the system write-settings screen; OK starts it for result with
    * APP_SETTINGS_PERMISSION, and onActivityResult continues into ensureStoragePermission if the
    * permission was granted there. The pending code and index are stored first for that
    * continuation.
    */
   private void requestWriteSettingsPermission(int requestCode, int arg) {
      pendingRequestCode = requestCode;
      pendingRequestArg = arg;
      showChoiceDialog(getString(R.string.write_settings_permission_request),
                       new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int button) {

            switch(button) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI is written out literally, so it must match the application id
                  // for the settings screen to open on this app.
                  intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                  startActivityForResult(intent, RequestCodes.APP_SETTINGS_PERMISSION);
               } break;

               case DialogInterface.BUTTON_NEGATIVE:
               default: {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               } break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dlgerface) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      boolean hasPermission;
      // Before API 23 (Android M) writing system settings needs no runtime grant, so true is
      // returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasPermission = Settings.System.canWrite(this);
      }
      else {
         hasPermission = true;
      }
      return hasPermission;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the write-settings return is handled here; every result still reaches the base class
      // afterwards.
      switch (requestCode) {
         case RequestCodes.APP_SETTINGS_PERMISSION: {
            if (canWriteSettings()) {
               // Both pending values must still be set, since a cancelled dialog has reset them to
               // -1. Example: ringtone on row 2 stores (1, 2), so after the user grants the
               // permission ensureStoragePermission(1, 2) runs next.
               if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                  ensureStoragePermission(pendingRequestCode, pendingRequestArg);
               }
            }
            else {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         } break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   private void showChoiceDialog(String prompt,
                                 DialogInterface.OnClickListener clickHandler,
                                 DialogInterface.OnCancelListener cancelHandler) {

      // Both buttons share one click handler, which tells them apart by its button argument, while
      // back or an outside touch goes to the cancel handler.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(prompt)
             .setPositiveButton(android.R.string.ok, clickHandler)
             .setNegativeButton(android.R.string.cancel, clickHandler)
             .setOnCancelListener(cancelHandler)
             .create()
             .show();
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /*
    * State receiver makes it easier to configure any
    * views that are based on AudioService's state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // Every broadcast is ignored unless isPlayingCurrentPlaylist, so a service playing a
         // different playlist never changes these controls.
         if (isPlayingCurrentPlaylist()) {
            // handle state echos
            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
               String status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
               intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
               // Enum.valueOf throws IllegalArgumentException for an unknown name and
               // NullPointerException when the STATE extra is absent, so the sender must supply a
               // valid PlaybackState name.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
               switch (state) {
                  // Preparing shows the pause button and restarts the blink with the time visible,
                  // while the seek bar and time reset to 0:00 for the new track.
                  case Preparing: {

                     // refresh track text title
                     if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     // The time view is made visible before blinking so the cycle begins from a
                     // shown state; nothing happens if the view was never looked up.
                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                  } break;

                  case Stopped: {

                     // holding onto seekbar allows it to be cleared instantly
                     if (seekBar == null) {
                        // seekBar may have been dropped in onStop, so it is found again to zero it
                        // at once instead of waiting for updateSeekBar.
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // clear the title unless it shows the no track text
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                     }
                  } break;

                  case Playing: {
                     // Playing reloads the seek bar's maximum, position and listener and starts
                     // the one-second progressUpdater loop through updateSeekBar.
                     updateSeekBar();
                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  } break;

                  case Paused: {

                     // Paused shows the play button and stops the blink timer.
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null) {
                        blinkTimer.stop();
                     }
                  } break;

                  default:
                     break;
               }

               // The adapter is redrawn after each state change so the rows reflect the new
               // playback state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }

            // handle position echos
            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {

               // Position updates are dropped while seekBar is null, for example between onStop
               // and the next updateSeekBar.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }

            // handle now playing text changes
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

               String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
               // A missing or empty text becomes the no_track string.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               }
               else {
                  // A non-empty text is blanked when the service is stopped and the title already
                  // shows something other than no_track, which matches how the Stopped branch
                  // clears the title.
                  if (audioService != null &&
                      audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                      statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }

               setTitleText(nowPlayingText);
            }

            // track changes need no handling
            else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
               // pass
            }

            // handle service errors
            else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {

               // display player error
               String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
               // Error messages go through setTitleText, so they also land in statusText and
               // survive recreation.
               if (message != null) {
                  setTitleText(message);
               }
            }
         }
      }
   }

   /*
    * Receiver for the set ringtone service broadcasts
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      /**
       * Both ringtone service broadcasts are received while the screen is started, but neither
       * changes any state here.
       */
      @Override
      public void onReceive(Context setRingtoneContext, Intent intent) {
         String action = intent.getAction();
         if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // pass
         }
         else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            // pass
         }
      }
   }

   /*
    * Receiver uses playlist manager broadcasts to indicate
    * playlist operation was completed successfully
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Loaded and expanded results swap in the manager's current playlist, reapply persisted
       * modes, sync the service, rebuild the list and redraw the indicators. Not loaded starts an
       * expansion, and an ERROR_EXPANDING status stops the refresh animation.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // restartPlayer is decided before playlist is replaced: true when the service exists
            // and either has no playlist or isSameAs reports its playlist matches the outgoing
            // one. Example: a null service playlist keeps it true, so the new list is handed over
            // below.
            boolean restartPlayer = audioService != null;
            if (restartPlayer && audioService.getPlaylist() != null) {
               restartPlayer = audioService.getPlaylist().isSameAs(playlist);
            }

            // don't overwrite current "in-memory" values
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Modes come from preferences rather than the loaded file, so the user's latest
            // shuffle and repeat choice wins over whatever was saved with the playlist.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // pick up loaded playlist from playlist manager
            Playlist list = Audio272181_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen on its previous list, or on none.
            if (list != null) {

               // use fresh playlist
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // update service with new list
               syncServicePlaylist(playlist);

               // rebuild list to match file selections
               refreshList();

               // Indicators are redrawn from preferences after the new list and the service have
               // been updated.
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               // save playlist state
               savePlaylist();

               // When restartPlayer holds the service is given the new list again, since
               // syncServicePlaylist may have returned without doing so when the service queue did
               // not match.
               if (restartPlayer) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // update seek bar in case track is already playing
               updateSeekBar();

               // stop blinking if the current track is paused
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  // A paused service on this playlist stops the blink timer, the same check
                  // onServiceConnected makes.
                  if (blinkTimer != null) {
                     blinkTimer.stop();
                  }
               }
            }
         }
         else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // expand the list if it's not found
            expandPlaylist();
         }
         else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Expanded results follow the loaded path but do not call savePlaylist here, because
            // the EXPAND intent already carries SAVE_AFTER_EXPANDING.
            boolean restartPlayer = audioService != null;
            if (restartPlayer && audioService.getPlaylist() != null) {
               restartPlayer = audioService.getPlaylist().isSameAs(playlist);
            }

            // don't overwrite current "in-memory" values
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // pick up playlist from playlist manager
            Playlist list = Audio272181_PlaylistManager.getCurrentPlaylist();
            if (list != null) {

               // use fresh playlist
               playlist = list;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // update service with new list
               syncServicePlaylist(playlist);

               // rebuild list to match file selections
               refreshList();

               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               if (restartPlayer) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // hide progress action only after playlist has expanded
            hideRefreshMenu();
         }
         else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // pass
         }
         else if ("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.broadcast.ERROR".equals(action)) {

            // The status arrives as an enum name; valueOf throws for unknown names, and only
            // ERROR_EXPANDING reacts, by stopping the refresh animation.
            String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus state = PlaylistStatus.valueOf(status);

               switch (state) {
                  case ERROR_EXPANDING: {
                     hideRefreshMenu();
                  } break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /*
    * Hands the playlist to the service, keeping the current track
    * selected when the service is already playing the same list.
    */
   private void syncServicePlaylist(Playlist list) {
      // With no service or no list nothing happens. When the service holds a queue, the
      // current-track index is carried over only if isEqualTo reports the queue differs from the
      // playlist field while isSameAs reports it matches list; if isSameAs fails the method
      // returns without handing list to the service. Both callers pass the playlist field as list.
      if (audioService != null && list != null) {

         // capture current queue
         Playlist queue = audioService.getPlaylist();

         if (queue != null) {
            Playlist.prepare();

            if (!queue.isEqualTo(playlist)) {

               // only sync incoming list if it matches existing queue
               if (!queue.isSameAs(list)) {
                  return;
               }

               // The queue's own index is trusted only when its item is the service's current
               // item; otherwise that current item is looked up in list by item and then by uri.
               // Example: queue index 3 while the service plays the item at position 5 of list
               // gives index 5.
               int index = queue.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = list.indexOf(item);
                     if (index == -1) {
                        index = list.indexOf(item.uri);
                     }
                  }
                  else {
                     // No current item in the service means there is nothing to carry over, so
                     // list keeps its own current index.
                     index = -1;
                  }
               }

               // An index that is not valid for list, including -1 from a failed lookup, leaves
               // its current index unchanged.
               if (list.isValidIndex(index)) {
                  list.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied onto list, which savePlaybackState later
            // stores by name.
            list.playbackState = audioService.getPlaybackState();
         }

         // startIndex is reset to 0 on this hand-over, as on every other place in this class that
         // gives the service a playlist.
         audioService.setPlaylist(list);
         audioService.startIndex = 0;
      }
   }

   /**
    * With a menu item the progress action view is expanded and the pending flag cleared; without
    * one the request is only remembered in progressShowing for onCreateOptionsMenu.
    */
   private void showRefreshMenu() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressShowing = false;
      }
      else {
         progressShowing = true;
      }
   }

   /**
    * Collapsing is skipped without a menu item, but progressShowing is cleared either way,
    * dropping any remembered request.
    */
   private void hideRefreshMenu() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressShowing = false;
   }

   private void savePlaylist() {
      // The SAVE intent carries only the file name, so the playlist to save is handed over first
      // through the static setCurrentPlaylist; loadPlaylist and expandPlaylist use the same
      // Audio272181_playlist.json name.
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio272181_PlaylistManager.class);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272181_playlist.json");
      Audio272181_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   // ----------------------------------------
   // Support methods
   // ----------------------------------------

   private static String getEventName() {
      // Lowercases "Audio" and appends "_event", giving "audio_event" on every call.
      String activityType = "Audio";
      String eventName = activityType.toLowerCase() + "_event";
      return eventName;
   }

   /**
    * Asks the manager to read Audio272181_playlist.json; maxAge is sent in milliseconds,
    * 86,400,000 for PLAYLIST_MAXIMUM_AGE, and PlaylistManagerReceiver handles the loaded or
    * not-loaded broadcast that answers it.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio272181_PlaylistManager.class);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272181_playlist.json");
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(intent);
   }

   /**
    * Before the EXPAND request starts, the manager's current playlist is set to one built without
    * the resource arrays but with this screen's key, modes and class name; the track resources
    * travel as resource ids in the intent. showRefreshMenu then starts the animation that the
    * expanded result or an ERROR_EXPANDING status stops.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272181.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio272181_PlaylistManager.class);

      // build partial playlist while expanding
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = PLAYLIST_ID;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio272181_PlaylistManager.setCurrentPlaylist(expander.build());

      // expand playlist and save it afterwards
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272181_track_files);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272181_track_titles);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272181_track_descriptions);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272181_track_types);
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272181_playlist.json");
      // SAVE_AFTER_EXPANDING is why the receiver's expanded branch does not call savePlaylist
      // itself.
      intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // animate refresh button
      showRefreshMenu();
   }

   /**
    * The stored name defaults to OFF, and Enum.valueOf throws if the preferences hold a name that
    * is not a RepeatMode constant. The in-memory fallbacks below run only when
    * getSharedPreferences returns null.
    */
   private Playlist.RepeatMode loadRepeatMode() {

      // read persisted mode
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences pref = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         String modeName = pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(modeName);
      }

      // keep current mode if initialized
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {

            // use default mode if not initialized
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
    * name with commit, which writes synchronously, so the next loadRepeatMode already sees it. A
    * non-empty message is shown as a toast; menu callers pass null.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

      // update in service
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      // remember for next app start
      SharedPreferences pref = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

      if (imageView != null) {
         // Repeat-one has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ
         // only in color, secondary for off and primary for all.
         switch (repeatMode) {
            case OFF: {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ONE_TRACK: {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            case ALL_TRACKS: {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int attr = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               imageView.setColorFilter(attr);
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            default: {
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Works like loadRepeatMode with PLAYLIST_MODE_KEY and a SEQUENTIAL default; valueOf throws on
    * a stored name that is not a ShuffleMode.
    */
   private Playlist.ShuffleMode loadShuffleMode() {

      // read persisted mode
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences pref = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         String modeName = pref.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
      }

      // keep current mode if initialized
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {

            // use default mode
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

      // Turning shuffle on reorders the local playlist, and the service's playlist too when
      // hasSameOrder reports a different order or there is no local list; turning it off only sets
      // the mode and keeps the current order. The mode is then drawn and committed like the repeat
      // mode.
      boolean shuffleListAsItem = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         if (shuffleListAsItem) {
            playlist.shuffle();
         }
      }

      // update the service's playlist at the same time
      Playlist referencedList = audioService != null ? audioService.getPlaylist() : null;
      if (referencedList != null) {
         referencedList.shuffleMode = shuffleMode;
         if (shuffleListAsItem &&
             (playlist == null ? true : !referencedList.hasSameOrder(playlist))) {
            referencedList.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      // remember for next app start
      SharedPreferences pref = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null) {
         switch (shuffleMode) {
            case SEQUENTIAL: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            // SHUFFLE only recolors the button and keeps its current drawable; the other branches
            // set the plain shuffle icon.
            case SHUFFLE: {
               button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            break;

            default: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   @Override
   public void onClick(View view) {

      if (view != null) {
         int id = view.getId();
         // Play hands the whole playlist to the service before asking it to play, so pressing play
         // switches the service to this list.
         if (id == R.id.play) {

            // start playback
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // The track index is the playlist's current index, or 0 when there is no playlist.
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);

               // A player type of 0 matches the value onStart binds with.
               serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

               // start playing index
               startService(serviceIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {

            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         }
         else if (id == R.id.prev) {

            // Previous and next go to the service only while it plays this list; otherwise they
            // move the local selection and redraw the rows without starting playback.
            if (isPlayingCurrentPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                 audioService.getClass());
               startService(serviceIntent);
            }
            else {
               if (playlist != null) {
                  playlist.previous();

                  // force rebuild of list
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
               Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                                                 audioService.getClass());
               startService(serviceIntent);
            }
            else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);

                  // force rebuild of list
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist, so it flips whatever was last
            // persisted.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {

            //
            // cycle through following repeat modes
            //
            //  OFF -> ONE_TRACK -> ALL_TRACKS
            //
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Each step shows its own toast; an unknown mode leaves everything unchanged.
            switch (repeatMode) {

               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               }
               break;

               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               }
               break;

               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               }
               break;

               default:
                  break;
            }
         }
      }
   }

   @Override
   public void onItemClick(int index) {

      // play the selected track
      if (index >= 0) {
         // Only indexes of 0 and up start playback; negative ones are ignored.
         playTrack(index);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Marks the row current, checks the adapter has an item there, hands the playlist to the
    * service with autoplay off and sends a play command for that index. titleView is cleared so
    * the next updateSeekBar, finding it null, reloads the title from the service's now-playing
    * text. If the service is not bound yet the same play intent is used to bind, and updateSeekBar
    * then waits for onServiceConnected.
    */
   private void playTrack(int index) {

      // update playlist to indicate current track
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // The cast assumes a PlaylistAdapter, which is the only adapter refreshList sets.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // force a restart
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
         startService(serviceIntent);

         // force update of current display
         titleView = null;

         // force bind whenever play item selected
         if (!serviceBound) {
            // serviceBindRequested is set so onStart does not issue a second bind while this one
            // is pending.
            serviceBindRequested = true;
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   /**
    * Each entry uses the row position as its item id and its action as its group id, and
    * onContextItemSelected reads both back. Invalid positions produce no entries; the ringtone
    * entry also needs hasPhoneService, and each entry needs its enabled flag.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {

      if (playlist != null &&
          playlist.isValidIndex(position)) {

         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(SET_AS_RING_TONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(SET_AS_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(SET_AS_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareMenuEnabled)
            menu.add(SHARE_SEL_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // The item id is the row position set in onCreateContextMenu, so -1 marks an item this
      // activity did not add.
      int index = item.getItemId();
      boolean handled = index != -1;

      if (handled) {
         switch (item.getGroupId()) {
            case SET_AS_RING_TONE_GROUP_ID: {
               if (ringtoneMenuEnabled) {
                  // Ringtone, notification and alarm share one order: write-settings permission
                  // first, then storage permission, then setItemAsSound. Example: without
                  // write-settings access the dialog path runs, and onActivityResult resumes with
                  // ensureStoragePermission.
                  if (canWriteSettings()) {
                     ensureStoragePermission(RequestCodes.SET_RINGTONE_PERMISSION, index);
                  }
                  else {
                     requestWriteSettingsPermission(RequestCodes.SET_RINGTONE_PERMISSION, index);
                  }
               }
            } break;

            case SET_AS_NOTIFICATION_GROUP_ID: {
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(RequestCodes.SET_NOTIFICATION_PERMISSION, index);
                  }
                  else {
                     requestWriteSettingsPermission(RequestCodes.SET_NOTIFICATION_PERMISSION, index);
                  }
               }
            } break;

            case SET_AS_ALARM_GROUP_ID: {
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(RequestCodes.SET_ALARM_PERMISSION, index);
                  }
                  else {
                     requestWriteSettingsPermission(RequestCodes.SET_ALARM_PERMISSION, index);
                  }
               }
            } break;

            case SHARE_SEL_GROUP_ID: {
               if (shareMenuEnabled) {
                  Intent intent = null;

                  // send out intent to share music
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(index);
                     if (track != null) {
                        String info = buildNowPlayingText(track);
                        if (info.length() == 0) {
                           info = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, info);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
            } break;

            case TRACK_INFO_GROUP_ID: {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null) {
                     track.type.isLiveStream();

                     // the track info is fetched when the progress dialog is prepared
                     trackInfoItem = track;
                     // trackInfoItem is set before showDialog because onPrepareDialog reads it to
                     // start the fetch.
                     showDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            } break;

            case DOWNLOAD_AND_PLAY_GROUP_ID: {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  // Downloads apply only to cacheable items that are not live streams. With the
                  // cache service bound it is called directly; otherwise the service is started
                  // with a DOWNLOAD intent carrying the URI and the AUTOPLAY flag, true here and
                  // false for download-only.
                  if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri, false, true);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                                          null,
                                                          getApplicationContext(),
                                                          AudioCacheService.class);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);

                        startService(serviceIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
            } break;

            case DOWNLOAD_ONLY_GROUP_ID: {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

                     // download without playing
                     if (audioCacheService != null) {
                        audioCacheService.download(track.uri, false, false);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                                          null,
                                                          getApplicationContext(),
                                                          AudioCacheService.class);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

                        startService(serviceIntent);
                     }
                  }
               }
            } break;

            case CANCEL_DOWNLOAD_GROUP_ID: {
               // Cancelling needs a bound cache service; unlike download and delete there is no
               // intent route.
               if (playlist != null && audioCacheService != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null) {
                     audioCacheService.cancelDownload(track.uri);
                  }
               }
            } break;

            // Play and resume both go through playTrack, which sends a play command for the given
            // index.
            case PLAY_TRACK_GROUP_ID:
            case RESUME_TRACK_GROUP_ID: {
               playTrack(index);

               getEventName();
               getActivityTitleForAnalytics();
            } break;

            case PAUSE_TRACK_GROUP_ID: {
               if (audioService != null && playlist != null) {
                  // Pause, stop and restart reach the service only for the row that is current in
                  // the playlist the service is playing; for other rows pause and stop do nothing.
                  boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                      playlist.isCurrentIndex(index);

                  if (isCurrent) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
            } break;

            case STOP_TRACK_GROUP_ID: {
               if (audioService != null && playlist != null) {
                  boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                      playlist.isCurrentIndex(index);

                  if (isCurrent) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(serviceIntent);
                  }
               }
            } break;

            case RESTART_TRACK_GROUP_ID: {
               if (audioService != null && playlist != null) {
                  boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                      playlist.isCurrentIndex(index);

                  // rewind the track and reset its cached progress
                  boolean changed;
                  // Restarting the current row seeks the service to 0 and, with a bound cache
                  // service, resets the stored progress; for other rows only the stored progress
                  // is reset. Rows are redrawn only when something changed.
                  if (isCurrent) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                     }
                     changed = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                     changed = true;
                  }
                  else {
                     changed = false;
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            } break;

            case DELETE_DOWNLOAD_GROUP_ID: {
               if (playlist != null) {
                  AudioItem track = playlist.getItem(index);
                  if (track != null) {

                     // Deleting goes straight to the bound cache service, or else through a DELETE
                     // intent naming the file by URI.
                     if (audioCacheService != null) {
                        audioCacheService.deleteCacheFile(track.uri);
                     }
                     else {
                        Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                                          null,
                                                          getApplicationContext(),
                                                          AudioCacheService.class);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);

                        startService(serviceIntent);
                     }
                  }
               }
            } break;

            default:
               // Unknown groups go to the base class, which also decides the result.
               handled = super.onContextItemSelected(item);
               break;
         }
      }
      else {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   private boolean hasPhoneService() {
      // A missing TelephonyManager counts as having phone service; otherwise only PHONE_TYPE_NONE
      // counts as none. Example: a device reporting PHONE_TYPE_NONE gets false, so the ringtone
      // entry is hidden and setItemAsSound refuses ringtones.
      TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
      return
         // Device does not support Telephony service
         telephonyManager == null
            ? true
            : !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
   }

   private void setItemAsSound(int selectedItem, int soundType) {

      // make sure an external store is available
      boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      // Checks in order that external storage is mounted, a playlist exists, the index is valid,
      // the item is not a live stream and, for ringtones only, that the device has phone service;
      // each failure ends in a toast. Otherwise SetRingtoneService starts with the item, the
      // playlist folder and the RingtoneManager type.
      if (isSdPresent) {

         if (playlist != null) {

            // try to get the audio item
            AudioItem item = null;
            if (playlist.isValidIndex(selectedItem)) {
               item = playlist.getItem(selectedItem);
            }

            // make sure we got it
            if (item != null) {

               // live streams can't be used as sounds
               if (item.type.isLiveStream()) {
                  final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                  Toast.makeText(Audio272181.this, message, Toast.LENGTH_LONG).show();
               }

               // or when device does not support Telephony service
               else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }

               // otherwise start set ringtone service
               else {
                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);

                  startService(serviceIntent);
               }
            } else {
               Toast.makeText(Audio272181.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }

      // fail when external storage is not available
      else {
         final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
         Toast.makeText(Audio272181.this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
    * for any other value, so callers must pass only those types.
    */
   private String getSoundTypeName(int soundType) {
      String name = null;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE: {
            name = getString(R.string.ringtone);
         }
         break;

         case RingtoneManager.TYPE_NOTIFICATION: {
            name = getString(R.string.notification_sound);
         }
         break;

         case RingtoneManager.TYPE_ALARM: {
            name = getString(R.string.alarm_sound);
         }
         break;

         default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      return name;
   }

   /*
    * Builds the "listening to" text from the title, the
    * artist, album and year details and the url of a track.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text;
      if (item != null) {
         // A non-empty title gets an optional bracket of artist, album and year joined by commas,
         // and a remote item adds its URI after a space. Example: title "Song" with artist "Band"
         // gives "Song (Band)", and adding album "Live" gives "Song (Band, Live)". Without a title
         // the URI alone is used, or an empty string.
         text = item.title;
         if (text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear) {
                  details = details + year;
               }
               text = details + ")";
            }

            if (item.isRemote()) {
               if (text.length() > 0) {
                  text = text + " ";
               }
               text = text + item.uri;
            }
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
            else {
               text = "";
            }
         }
      }
      else {
         text = "";
      }
      // Every path, including the empty one, ends wrapped in the listening_to string.
      return getString(R.string.listening_to, text);
   }

   private void setTitleText(String text) {
      // statusText is updated even when no title view exists, so the latest text is still saved
      // and restored with the instance state.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(text);
      }
   }

   private void setTotalTimeText(String time) {
      // Both time views are looked up once and cached; unlike titleView and seekBar, onStop does
      // not drop them.
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void savePlaybackState() {

      // save selected list index
      if (layoutManager != null) {
         // Writes to this activity's own preferences file, separate from STATE_PREFS_NAME:
         // listIndex, the first fully visible row or 0 when none, plus the playlist's playback
         // state name and current index when a playlist exists. refreshList scrolls back to
         // listIndex, and nothing is written when layoutManager is null.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingCurrentPlaylist() {
      // True only when both exist and isSameAs matches the service's playlist; most controls use
      // this to decide whether to talk to the service.
      return audioService != null &&
             playlist != null &&
             playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean cacheFileExists(String url) {
      // A missing cache service, or a null or empty url, gives false before the file system is
      // touched.
      return audioCacheService != null &&
             url != null &&
             url.length() > 0 &&
             new File(audioCacheService.getFilePath(url)).exists();
   }

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName arg0, IBinder binder) {
         // On connect the service reference is stored, Audio272181_cache.dat is requested, and a
         // CacheUpdateTask is started with this activity, which onStop cancels. On disconnect only
         // the bound flag and cacheRef are reset.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

         // request file to use for cache
         cacheServiceBound = true;
         audioCacheService.requestCacheFile("Audio272181_cache.dat");

         cacheUpdateTask = new CacheUpdateTask();
         cacheUpdateTask.activity = Audio272181.this;
         cacheUpdateTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         cacheRef = null;
      }
   };

   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
         if (currentTimeView != null) {
            // Each tick shows or hides currentTimeView from blinkOn and then flips it; starting
            // from false the ticks hide, show, hide and so on, and a null view leaves blinkOn
            // unchanged.
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
         }
      }
   });

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Copies the service position into the seek bar and time text, then reposts itself one
         // second later while the service is playing; the chain ends once playback stops or
         // seekBar is null, as after onStop. A position of -1 goes to setProgress, which clamps it
         // to 0, and the text shows 0:00.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }

               // show an empty state
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   private void updateSeekBar() {

      // The seek bar is found afresh on each call and enabled only while the service plays this
      // playlist. With a track, the maximum becomes the duration, position and times are filled,
      // and progressUpdater starts when playing; the play and pause buttons are updated last.
      // Otherwise the bar is disabled.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The title is reloaded from the service only when titleView is null, which
               // playTrack and onStop arrange by clearing it.
               if (this.titleView == null) {
                  setTitleText(audioService.getNowPlayingText());
               }

               // keep seek bar up-to-date if already playing
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                  // Only changes made by the user seek, so progress set by code never feeds back
                  // into seekTo.
                  if (arg2 && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(arg1);
                     }
                     setCurrentTimeText(TimeFormatter.format(arg1));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar arg0) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar arg0) {
               }
            });

            // also update play|pause images
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

         // get a direct reference to our service
         audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
         serviceBound = true;

         // pick up state for any service that is already playing
         updateSeekBar();

         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.stop();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current == null || current.size() == 0) {

               // service has no playlist yet, hand it ours without autoplay
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else {
               // use the service's playlist if it matches ours
               if (playlist.isSameAs(current)) {
                  playlist = current;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(current);
                  }
               }
            }

            // start playing first track if a refresh was pending
            if (pendingRefresh) {
               playTrack(0);
               pendingRefresh = false;
            }
         }

         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /*
    * Shows the pause button while the current playlist
    * is playing and the play button otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {

      // Narrows playing to this playlist, so the pause button never shows for a list the service
      // is not playing.
      playing = playing && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {

         // play button is hidden when playing
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {

         // pause button is shown only when playing
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void refreshList() {
      if (recyclerView != null) {
         // The adapter is created once, with this activity as context and both listeners, and
         // later calls only swap its playlist.
         if (recyclerView.getAdapter() == null) {

            // specify an adapter
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                                                                this,
                                                                this,
                                                                playlist,
                                                                R.layout.audio_list_row_audio272181);
            recyclerView.setAdapter(adapter);
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // restore saved list position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            // The list scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending refresh starts track 0 when the service is stopped, or paused on a different
         // list, and is cleared either way.
         if (pendingRefresh && playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(current);

            // start playing the first track
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }

            pendingRefresh = false;
         }
      }
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // One Toast is created lazily and reused with new text, so quick mode toggles update a
         // single toast instead of making one each time.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /*
    * Use helper method to control track info task
    * and cleanup for track info dialog.
    */
   static void access$3100(Audio272181 activity, AudioItem item, TrackMetadata metaData) {
      activity.showTrackInfo(item, metaData);
   }

   // The steps Audio272181$17 and $18 take around filling the fields: the task is done, the
   // dialog starts at the top, and no item is pending any more.
   static void access$5100(Audio272181 activity) {
      activity.trackInfoTask = null;
   }

   static void access$4900(Audio272181 activity) {
      activity.trackInfoScrollY = 0;
   }

   static void access$5300(Audio272181 activity) {
      activity.trackInfoItem = null;
   }

   private void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {

      // clear previous temporary ref
      trackInfoTask = null;
      // The task and pending item are cleared at once on the calling thread, before the posted
      // work runs.
      trackInfoItem = null;

      // use handler to show result
      if (handler != null) {
         // The handler was created with the activity, so the runnable runs on the activity's
         // thread whatever thread called showTrackInfo; it fills the trackInfo fields and opens
         // DIALOG_TRACK_INFO, whose onPrepareDialog displays them.
         handler.post(new Runnable() {
            @Override
            public void run() {

               removeDialog(DIALOG_TRACK_INFO_PROGRESS);

               // Metadata counts only when it is neither null nor the TrackMetadata.empty()
               // instance; then the song title follows two line separators and the listener
               // figures fill the extra section. Example: item "Radio" with song "Tune" gives
               // "Radio", two line breaks, "Tune".
               if (metaData != null &&
                   metaData != TrackMetadata.empty()) {

                  // include the description in the title if available
                  String endl = System.getProperty("line.separator");
                  if (metaData.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + endl + endl + metaData.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  // build shoutcast extras text
                  trackInfoShoutcast = (metaData.online != 0 ? getString(R.string.metadata_status_online) :
                     getString(R.string.metadata_status_offline)) +
                     endl +
                     getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
                     endl +
                     getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                     endl +
                     getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                     endl +
                     getString(R.string.metadata_bitrate, metaData.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are emptied on every path, so those dialog sections stay
               // hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               // showingTrackInfo is set before showDialog because onPrepareDialog fills the view
               // only while it is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /*
    * A url is new unless it is the one that last returned bad html.
    */
   private boolean isNewHtml(String url) {
      // A null url never counts as new; with lastBadHtml null, every non-null url is new, so
      // onPrepareDialog fetches it.
      return url != null && !url.equals(lastBadHtml);
   }

   // -------------------------
   // Constants
   // -------------------------

   // request codes
   static class RequestCodes {
      /**
       * These codes serve as permission request codes and as values of pendingRequestCode, and
       * APP_SETTINGS_PERMISSION is the activity request code for the settings screen, so all four
       * must stay distinct.
       */
      static final int SET_RINGTONE_PERMISSION       = 1;
      static final int SET_NOTIFICATION_PERMISSION   = 2;
      static final int SET_ALARM_PERMISSION          = 3;
      static final int APP_SETTINGS_PERMISSION       = 50;
   }

   private static boolean enabled = true;

   /**
    * -1 marks defaultColor as not yet computed; onCreate fills it.
    */
   int defaultColor = -1;

   /**
    * -1 in both means no permission flow is pending; each flow sets them at its start and clears
    * them when it ends.
    */
   private int        pendingRequestCode = -1;
   private int        pendingRequestArg  = -1;

   /**
    * onStart overwrites this from PodcastPreferences, so STREAM holds only until the first start.
    */
   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * Static, so one resolver is shared by all instances.
    */
   private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

   /**
    * The key given to each playlist built here, from resources or for expansion.
    */
   private static final String PLAYLIST_ID = "Audio272181/playlist_755302_544913_272181";

   /**
    * Public, so code outside this class can read the same stored shuffle and repeat modes.
    */
   public static final String STATE_PREFS_NAME     = "com.sytabex.musikpopsunda.AudioActivity";

   public static final String REPEAT_MODE_KEY      = "REPEAT_MODE";
   public static final String PLAYLIST_MODE_KEY    = "PLAYLIST_MODE";

   /**
    * Group ids select the context menu action while item ids carry the row, so each group id must
    * be unique within the menu.
    */
   private static final int SET_AS_RING_TONE_GROUP_ID                = 1;
   private static final int SET_AS_NOTIFICATION_GROUP_ID             = 2;
   private static final int SET_AS_ALARM_GROUP_ID                    = 3;
   private static final int SHARE_SEL_GROUP_ID                       = 4;
   private static final int TRACK_INFO_GROUP_ID                      = 6;
   private static final int DOWNLOAD_AND_PLAY_GROUP_ID               = 11;
   private static final int DOWNLOAD_ONLY_GROUP_ID                   = 12;
   private static final int CANCEL_DOWNLOAD_GROUP_ID                 = 13;
   private static final int PLAY_TRACK_GROUP_ID                      = 14;
   private static final int RESUME_TRACK_GROUP_ID                    = 15;
   private static final int PAUSE_TRACK_GROUP_ID                     = 16;
   private static final int STOP_TRACK_GROUP_ID                      = 17;
   private static final int RESTART_TRACK_GROUP_ID                   = 18;
   private static final int DELETE_DOWNLOAD_GROUP_ID                 = 19;

   //----------------------------------------
   // Constants
   //----------------------------------------

   private static final long PLAYLIST_MAXIMUM_AGE = 1000L * 60 * 60 * 24;  // 1 day

   /**
    * Ids used with showDialog and removeDialog and in the onCreateDialog and onPrepareDialog
    * switches.
    */
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

   private static final int DIALOG_TRACK_INFO = 2;

   //----------------------------------------
   // Members
   //----------------------------------------

   private Toast toast = null;

   /**
    * Set from the track types or the saved state; decides whether onStop saves and onRestart
    * reloads the playlist.
    */
   private boolean playlistExpandable;
   private boolean pendingRefresh;

   /**
    * Holds the last swatch received in onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Initial colors used until applyToolbarColors assigns theme or swatch values.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;

   private int rotation = -1;

   /**
    * Null while the menu is not created yet or has no refresh action.
    */
   private MenuItem refreshMenuItem;

   /**
    * A refresh animation requested before refreshMenuItem existed; saved across recreation.
    */
   private boolean progressShowing;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
    */
   private boolean needRefreshAction;

   /*
    * Even if the actual service is not bound, being flagged as
    * pending bound requires that we wait for the service to
    * connect. Assume it will eventually connect.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;

   private boolean retainingConfig;

   private String statusText;

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * The list shown on screen; replaced by loaded, expanded or matching service lists, and null
    * until one arrives.
    */
   private Playlist playlist;

   /**
    * Created in onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * The scroll offset and texts of the info dialog, filled by showTrackInfo and saved across
    * recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as
    * GettingTrackInfo.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch, cancelled by the progress dialog's cancel handler or onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * volatile, so a value written on one thread is visible when isNewHtml reads it on another.
    */
   volatile String lastBadHtml;
   /**
    * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the view only
    * while it is true.
    */
   boolean showingTrackInfo;

   /*
    * Responds to broadcasts located in Intent filter.
    * See methods in inner class for broadcasts received.
    */
   private AudioServiceReceiver audioServiceReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Set only when the cache connection reports connected and cleared on unbind or disconnect.
    */
   private boolean cacheServiceBound;
   private CacheSession cacheRef;
   private AudioCacheService audioCacheService;

   /**
    * Created when the cache service connects and cancelled and cleared in onStop.
    */
   private CacheUpdateTask cacheUpdateTask;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Cached seek bar, dropped in onStop; progressUpdater keeps reposting only while it is
    * non-null.
    */
   private SeekBar seekBar;
   /**
    * Whether the next blink tick shows the time view.
    */
   private boolean blinkOn = false;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;

   /**
    * Cached so updatePlayPauseButtons can toggle them without repeated lookups.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Set in onServiceConnected and nulled only in onDestroy; most uses check it for null first.
    */
   private AudioService audioService;

   /**
    * Created on the thread constructing the activity, so showTrackInfo and onPrepareDialog post
    * dialog work back to that thread through it.
    */
   private final Handler handler = new Handler();

   @Override
   protected void setContentView() {
      // The audio_main layout must supply R.id.recycler, the music_controls stub and the
      // contentAdLayout container used in onCreate.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {

         case DIALOG_TRACK_INFO: {
            // The info dialog's view is inflated once and kept in trackInfoView; onPrepareDialog
            // fills it before each showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setIcon(0)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                     // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                     // reopen the dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         break;

         case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

               // cancel the track info task with the dialog
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancellation acts only while a task exists: it stops the fetch, clears the
                  // pending item and removes the dialog so the next request builds a fresh one.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
         }
         break;

         default: {
            dialog = super.onCreateDialog(id);
         }
         break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Runs before each showing, including a dialog restored after recreation, so a restored
      // progress dialog with a saved trackInfoItem starts its fetch again.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {

            // title is always shown
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty or null title shows the track_has_no_title string instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            // other sections only when they have text
            updateTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            updateTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            updateTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            updateTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // restore the scroll position of the dialog
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the view has laid out its new text;
                     // scrolling at once could be limited by the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // Live streams are fetched as HTML unless their url equals lastBadHtml, in which
               // case the info dialog opens at once with empty metadata.
               if (isNewHtml(item.uri)) {
                  trackInfoItem = item;
                  // The callback Audio272181$16 is built with this activity and the item, and the
                  // task receives the stream uri as its one argument.
                  HtmlFetchTask task = new HtmlFetchTask(new Audio272181$16(this, item));
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
               else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else {
               trackInfoItem = item;
               // Non-stream items share one Audio272181$17 callback, used by both the asset and
               // the stream metadata tasks.
               TrackInfoCallback infoListener = new Audio272181$17(this, item);

               if (item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                  trackInfoTask = task;
                  try {
                     String file = item.uri;
                     // playlist is still null when this dialog is restored before the playlist
                     // arrives.
                     String folder = playlist != null ? playlist.folder : null;
                     // Asset paths join the playlist folder and file with a slash; a null or empty
                     // folder, or no playlist, uses the file name alone. Example: folder "music"
                     // and file "a.mp3" open "music/a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();

                     // Clearing task and item before posting means onSaveInstanceState no longer
                     // records a pending fetch for this item.
                     trackInfoTask = null;
                     trackInfoItem = null;

                     // show the track without metadata
                     if (handler != null) {
                        handler.post(new Audio272181$18(this, item));
                     }
                  }
               }
               else {
                  // Other items are read by StreamTrackInfoTask from their uri.
                  StreamTrackInfoTask task = new StreamTrackInfoTask(infoListener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         }
         else if (handler != null) {
            // Without a pending item only Audio272181$19 is posted, built with the activity alone.
            handler.post(new Audio272181$19(this));
         }
      }
   }

   private void updateTrackInfoSection(int headingId, int lineId, int textId, String text) {
      View heading = trackInfoView.findViewById(headingId);
      View line = trackInfoView.findViewById(lineId);
      TextView textView = (TextView) trackInfoView.findViewById(textId);
      // Heading, line and text are shown together when the text is non-empty and hidden together
      // otherwise; trackInfoView must be non-null, which onPrepareDialog checks before calling.
      if (text != null && text.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
         }
      }
      else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
   }

   /*
    * Brings the cache states of the playlist items in line
    * with the cached files and the player state.
    */
   final class CacheUpdateTask extends AsyncTask {
      /**
       * Assigned right after construction and before execute; doInBackground reads the activity's
       * fields from the worker thread.
       */
      Audio272181 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         // Each playlist item is visited until cancelled. With a player, downloaded flags are
         // cleared for missing files, queued downloads start when auto download is on, stale
         // PLAYING or STREAMING entries become STOPPED, and the current item's state follows the
         // player; without a player only the downloaded check runs.
         if (activity.playlist != null && activity.audioCacheService != null) {
            // With caching disabled checkFiles is false, so the check below clears every
            // downloaded flag, not only those whose file is gone.
            boolean checkFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // currentItem matters only when playingList is true, since both later uses of
               // isCurrent are paired with playingList.
               AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.matches(currentItem);
                     if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // drop the downloaded flag when the file is gone
                        if (cacheItem.downloaded && !(checkFiles && activity.cacheFileExists(url))) {
                           activity.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                 && (!playingList || !isCurrent)) {
                           // A PLAYING or STREAMING entry is reset to STOPPED when the service
                           // plays another list or another item of this one.
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item follows the service: STREAMING or PLAYING while it plays,
                     // PAUSED while paused; a stopped service leaves the entry unchanged.
                     if (playingList && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a player only the downloaded flags are brought in line with the files.
               int size = activity.playlist.size();
               changed = false;
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.audioCacheService.contains(url)
                         && activity.audioCacheService.getItem(url).downloaded
                         && !(checkFiles && activity.cacheFileExists(url))) {
                        activity.audioCacheService.setDownloaded(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            changed = false;
         }
         // The result tells onPostExecute whether any cache entry changed.
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // Rows are redrawn only when the pass reported a change and the list still exists.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
