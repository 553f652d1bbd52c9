/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Every step goes through setStatus, which writes the
 * status to shared preferences so that other components can read it through getStatus and the is…
 * helpers. The static currentPlaylist is what LOAD and EXPAND replace and what EXPAND and SAVE
 * read. A CANCEL intent is handled in onStartCommand on the main thread, so it can reach a request
 * that is already running. It sets the volatile cancelled flag, marks the live store or expander
 * cancelled, and stops the service.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** <p>This class loads, saves and expands a playlist in a background
	Thread, as an IntentService.</p>

	<p>Set an Intent with either the LOAD, SAVE, EXPAND or CANCEL
	action, then call startService() with that Intent. Extra values
	are set in the Intent to tell the details of the required load,
	save or expand. For expanding, the SAVE_AFTER_EXPANDING extra
	tells whether the expanded playlist should be saved as well.</p>

	<p>The result is sent as a broadcast (PLAYLIST_LOADED,
	PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR),
	and the last status is kept in the shared preferences.</p>
*/
public class Audio272143_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance. It is volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker thread, and
	 * broadcastError copies it into every error broadcast.
	 */
	private volatile PlaylistStatus statusEnum;

	/**
	 * Set only by a CANCEL intent and never cleared in this class. The LOAD path checks it after
	 * loading, and the EXPAND path checks it before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Store from the most recent load or save, kept so that CANCEL and onDestroy can mark it
	 * CANCELLED while it works.
	 */
	private volatile Playlist.PlaylistStore store;
	
	/**
	 * Expander from the most recent EXPAND, kept so that CANCEL and onDestroy can cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every instance and by package callers through getPlaylist and setPlaylist, so it
	 * outlives the service between requests.
	 */
	private static Playlist currentPlaylist;


	public Audio272143_PlaylistManager() {
		super( "Audio272143_PlaylistManager" );

		// This only resets the in-memory copy; the value in preferences stays as it was until the
		// first setStatus call.
		statusEnum = PlaylistStatus.UNKNOWN;
	}

	/* package */ static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/* package */ static void setPlaylist( final Playlist newPlaylist ) {
		currentPlaylist = newPlaylist;
	}


	/**
	 * Returns the playlist only when the stored timestamp is within maxAgeMs, for example with a
	 * max of 86,400,000 ms a file written 25 hours ago is 90,000,000 ms old, so it becomes STALE
	 * and null is returned. A timestamp in the future also counts as STALE, and a maxAgeMs of zero
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMs ) {
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistStore();
		if ( store != null ) {
			try {
				// Taken before load so that the time spent reading does not add to the measured
				// age.
				final long currentTimeMillis = System.currentTimeMillis();

				store.load( this, filename );

				// Returns without setting a status, which leaves LOADING in place, and the caller
				// then sees store.isCancelled().
				if ( ( store.isCancelled() ) ||
					 ( store.isFailed() ) ) /* stop if cancelled or failed */
					return null;

				final long storeAgeMs = currentTimeMillis - store.timestamp;
				if ( maxAgeMs > 0 &&
					 ( storeAgeMs < 0 || storeAgeMs > maxAgeMs ) ) {
					setStatus( PlaylistStatus.STALE );
				} else {
					loadedPlaylist = store.toPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
			} catch ( FileNotFoundException ex ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ex ) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return loadedPlaylist;
	}


	/* package */ static PlaylistStatus getStatus( final ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager", MODE_PRIVATE );
		if ( ( prefs != null ) &&
			 ( prefs.contains( "STATUS" ) ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	/** <p>Utility shortcut to check whether the stored status of this
		PlaylistManager is EXPANDING.</p> */
	/* package */ static boolean isExpanding( final ContextWrapper contextWrapper ) {
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	/** <p>Utility shortcut to check whether the stored status of this
		PlaylistManager is either LOADING or EXPANDING.</p> */
	/* package */ static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING );
	}

	/** <p>Utility shortcut to check whether the stored status of this
		PlaylistManager is either SAVING or EXPANDING.</p> */
	/* package */ static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING );
	}


	/**
	 * A null playlist or a null or empty filename skips the store and goes straight to
	 * ERROR_SAVING. An IOException also falls through to that path, while success sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist != null &&
			 filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			store = new Playlist.PlaylistStore( playlist );
			if ( store == null )
				return;
			try {
				store.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				final Intent broadcast = new Intent();
				broadcast.setAction( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcast );
				
				return;
			} catch ( final IOException ex ) {
				ex.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( filename, null );
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus( final PlaylistStatus newStatus ) {
		statusEnum = newStatus;

		final SharedPreferences prefs = getSharedPreferences( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString( "STATUS", newStatus.name() );
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell which step failed from the STATUS extra, and FILENAME and PLAYLIST_ID are
	 * added only when non-null.
	 */
	private void broadcastError( final String filename, final String expandedPlaylistId ) {
		final Intent broadcast = new Intent();
		broadcast.setAction( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", statusEnum.name() );
		if ( filename != null )
			broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
		if ( expandedPlaylistId != null )
			broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId );
		sendBroadcast( broadcast );
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished store is marked cancelled unless a save is in progress, so that shutdown
		// does not interrupt a write.
		if ( statusEnum != PlaylistStatus.SAVING &&
			 store != null &&
			 ( store.isPending() ||
			   store.isRunning() ) )
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if ( expander != null &&
			 ( expander.isPending() ||
			   expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME" );
				// If the extra is missing the default is one day.
				final long maxAgeMs = intent.getLongExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					final Playlist playlist = loadPlaylist( filename, maxAgeMs );

					// The expander checked here is whatever an earlier EXPAND in this instance
					// left behind.
					if ( cancelled ||
						 ( store != null &&
						   store.isCancelled() ) ||
						 ( expander != null &&
						   expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( playlist != null ) {
						if ( playlist != null ) {
							final Intent broadcast = new Intent();
							broadcast.setAction( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before sending, so that receivers calling getPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcast );
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
						// store failed without throwing.
						broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", statusEnum.name() );
						broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcast );
					}
				}
			} else if ( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// expands the playlist that is currently held in memory
				final Playlist expandablePlaylist = currentPlaylist;
				if ( expandablePlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				} else {
					final String expandablePlaylistId = expandablePlaylist.id;
					final int filesResId = intent.getIntExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String overwritePlaylistTo = intent.getStringExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME" );
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
					// empty. A missing filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveToStorageAfterExpansion = !"".equals( overwritePlaylistTo ) &&
																intent.getBooleanExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					Playlist expandedPlaylist = null;

					// A cancel that came before expansion began stops here, and nothing is built.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandablePlaylist.id );
						return;
					} else if ( expandablePlaylist != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							// The new playlist keeps the id, title, source, description, category
							// and image of the current one, and only its tracks come from the four
							// string-array resources named in the extras.
							expander = new Playlist.PlaylistExpander( expandablePlaylist.id, expandablePlaylist.title );
							if ( expander != null ) {
								// expands the tracks using the resource array ids given in the intent extras
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId );
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.source = expandablePlaylist.source;
								playlistExpander.description = expandablePlaylist.description;
								playlistExpander.category = expandablePlaylist.category;
								playlistExpander.image = expandablePlaylist.image;
								expandedPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Catches a cancel that arrived while expand was running.
					if ( expander != null &&
						 expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandablePlaylistId );
					} else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null ) {
							final Intent broadcast = new Intent();
							broadcast.setAction( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( broadcast );
						}
						// The save runs after PLAYLIST_EXPANDED has been sent, so a failed save
						// produces a separate ERROR broadcast.
						if ( saveToStorageAfterExpansion )
							savePlaylist( expandedPlaylist, overwritePlaylistTo );
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, expandablePlaylistId );
					}
				}
			} else if ( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME" );
				// Saves whatever playlist is in memory, and when there is none the result is
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if ( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.CANCEL".equals( action ) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL act at once. The
	 * intent is still passed to super, so it later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.sytabex.musikpopsunda.Audio272143.PlaylistManager.action.CANCEL".equals( action ) ) {

				cancelled = true;
				if ( store != null )
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if ( expander != null )
					expander.cancel();

				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
