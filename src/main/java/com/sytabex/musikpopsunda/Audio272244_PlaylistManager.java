/*
 * Runs playlist work in the background, one intent at a time on the IntentService worker thread:
 * loading a playlist from a file, expanding the loaded playlist from string-array resources, and
 * saving it. The current playlist lives in a static field that LOAD and EXPAND replace and EXPAND
 * and SAVE read, so those two need an earlier successful LOAD or a setLoadedPlaylist call. Each
 * step records a PlaylistStatus both in an instance field and in private SharedPreferences, so the
 * static helpers can check progress from any ContextWrapper. Results are sent as broadcasts. A
 * cancel intent is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks.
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

public class Audio272244_PlaylistManager extends IntentService
{
	/**
	 * An IntentService must always have a constructor that calls the super constructor. The string
	 * supplied to the super constructor is used to give a name to the IntentService's background
	 * thread.
	 */
	public Audio272244_PlaylistManager()
	{
		super( "Audio272244_PlaylistManager" );
	}
	
	/********************************* BEGIN SERVICE INTENT CONSTANTS *********************************/
    public static final String ACTION_LOAD =
    		"com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
    		"com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
    		"com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
    		"com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.CANCEL";
    /**
     * The extras below use literal strings that the broadcasts repeat, so any change must be made
     * in both places.
     */
    public static final String EXTRA_FILENAME =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * Long milliseconds. onHandleIntent falls back to 24 hours (86,400,000 ms), and a value of 0
     * or less turns off the age check.
     */
    public static final String EXTRA_MAX_AGE =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource IDs must each name a string-array resource. They default to 0, and
     * getStringArray throws Resources.NotFoundException for an ID that does not exist.
     */
    public static final String EXTRA_FILES_RES_ID =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag takes effect only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * In error and not-loaded broadcasts, this carries the PlaylistStatus constant name.
     */
    public static final String EXTRA_STATUS = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID";
    /********************************** END SERVICE INTENT CONSTANTS **********************************/
    
	 private static Playlist playlist = null;
	   
	   /**
	    * This is null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called. It is
	    * static, so it outlives this service instance for as long as the process lives.
	    */
	   static Playlist getLoadedPlaylist()
	   {
		   return playlist;
	   }
	   
	   static void setLoadedPlaylist( final Playlist new_playlist )
	   {
		   playlist = new_playlist;
	   }
	   
	   /**
	    * onStartCommand sets this on the main thread and the worker reads it, hence volatile. Once
	    * set, it stays true for the rest of this instance.
	    */
	   private volatile boolean cancelled = false;
	   
	   /************************************ BEGIN LOAD FUNCTIONS ************************************/
	   private volatile Playlist.PlaylistStore store = null;
	   
	   /**
	    * Returns null on any failure and leaves the outcome in the status instead. Example: with
	    * max_age 86,400,000 and a stored timestamp 90,000,000 ms old, file_age exceeds the limit,
	    * so the status is STALE and the result is null.
	    */
	   private Playlist loadPlaylist( final String filename, final long max_age_millisecs ) {
		   Playlist result = null;
		   
		   // The store is put in the field before loading so that onStartCommand or onDestroy can
		   // mark it CANCELLED while load runs.
		   store = new Playlist.PlaylistStore();
		   if ( store != null ) {
			   try {
				   // The time is taken before load, so the time the load itself takes is not added
				   // to the file's age.
				   final long current_time = System.currentTimeMillis();
				   store.load( Audio272244_PlaylistManager.this, filename );
				   
				   // The status is not changed here, so a failed load that was not cancelled stays
				   // at LOADING, and the not-loaded broadcast reports that.
				   if ( store.isCancelled() || store.isFailed() ) {
					   // Nothing is loaded.
				   } else {
					   final long file_age = current_time - store.timestamp;
							
					   // A negative age means the timestamp is later than now. That file is
					   // treated as stale too.
					   if ( max_age_millisecs > 0L &&
							( file_age < 0L || file_age > max_age_millisecs ) ) {
						   // Playlist file is stale.
						   setStatus( PlaylistStatus.STALE );
					   } else {
						   result = store.toPlaylist( Audio272244_PlaylistManager.this );
						   setStatus( PlaylistStatus.FRESH );
					   }
				   }
			   }
			   catch ( FileNotFoundException fnfe ) {
				   // Playlist file does not exist.
				   setStatus( PlaylistStatus.NOT_FOUND );
			   }
			   catch ( IOException ioe ) {
				   // Error loading playlist file.
				   ioe.printStackTrace();
				   // FileNotFoundException is a subclass of IOException, so it has to be caught
				   // first for NOT_FOUND to be reported separately.
				   setStatus( PlaylistStatus.ERROR_LOADING );
			   }
		   }
		   
		   return result;
	   }
	   /************************************* END LOAD FUNCTIONS *************************************/
	   
	   /******************************* BEGIN PLAYLIST STATUS FUNCTIONS ******************************/
	   static PlaylistStatus getStatus( final ContextWrapper cw ) {
		   // Reads the persisted status, so callers outside the service see the last value set
		   // even after the service has stopped, and get UNKNOWN if none was ever set. valueOf
		   // throws IllegalArgumentException if the stored string is not a constant name.
		   PlaylistStatus result = PlaylistStatus.UNKNOWN;
		   final SharedPreferences prefs = cw.getSharedPreferences(
				   "com.sytabex.musikpopsunda.Audio272244.PlaylistManager",
				   Context.MODE_PRIVATE );
		   
		   if ( prefs != null && prefs.contains( "STATUS" ) ) {
			   result = PlaylistStatus.valueOf(
					   prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		   }
		   return result;
	   }
	   
	   /**
	    * This in-memory copy is what broadcasts and onDestroy read.
	    */
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   
	   /**
	    * commit() writes synchronously, so a receiver of a broadcast sent after this call sees the
	    * new value through getStatus.
	    */
	   private void setStatus( final PlaylistStatus new_status ) {
		   status = new_status;
		   final SharedPreferences prefs = getSharedPreferences(
				   "com.sytabex.musikpopsunda.Audio272244.PlaylistManager",
				   Context.MODE_PRIVATE );
		   if ( prefs != null) {
			   final SharedPreferences.Editor editor = prefs.edit();
			   if ( editor != null ) {
				   editor.putString( "STATUS", new_status.name() );
				   editor.commit();
			   }
		   }
	   }
	   
	   /**
	    * Sends the current status field as STATUS, so setStatus must be called before this. The
	    * filename and playlist ID extras are added only when they are not null.
	    */
	   private void broadcastError( final String filename, final String playlist_id ) {
           final Intent broadcastIntent = new Intent();
           broadcastIntent.setAction(
                   "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.ERROR" );
           broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
           broadcastIntent.putExtra(
                   "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name() );
           if ( filename != null ) {
        	   broadcastIntent.putExtra(
                   "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
           }
           if ( playlist_id != null ) {
        	   broadcastIntent.putExtra(
        			   "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", playlist_id );
           }
           sendBroadcast( broadcastIntent );
	   }
	   /******************************** END PLAYLIST STATUS FUNCTIONS *******************************/
	   
	   /******************************** BEGIN PLAYLIST EXPAND FUNCTIONS *******************************/
	   
	   private volatile Playlist.PlaylistExpander expander = null;
	   
	   static boolean isExpanding( final ContextWrapper cw ) {
		   return getStatus( cw ) == PlaylistStatus.EXPANDING;
	   }
	   
	   /********************************* END PLAYLIST EXPAND FUNCTIONS ********************************/
	   
	   /*********************************** BEGIN PLAYLIST SAVE FUNCTION *******************************/
	   private void savePlaylist( final Playlist save_playlist, final String filename ) {
		   // A null playlist, or a null or empty filename, falls through to ERROR_SAVING. Success
		   // returns early after the SAVED broadcast, and an IOException falls through to the
		   // error broadcast carrying the filename.
		   if ( save_playlist != null && filename != null && !"".equals( filename ) ) {
			   setStatus( PlaylistStatus.SAVING );
			   // Replacing the store field lets onDestroy see this store, but onDestroy does not
			   // mark a store CANCELLED while the status is SAVING.
			   store = new Playlist.PlaylistStore( save_playlist );
			   if ( store != null ) {
				   try {
					   store.save( this, filename );
					   setStatus( PlaylistStatus.SAVED );
					   final Intent broadcastIntent = new Intent();
                       broadcastIntent.setAction(
                   "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                       broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                       broadcastIntent.putExtra(
                   "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
                       sendBroadcast( broadcastIntent );
                       return;
				   }
				   catch ( IOException ioe ) {
					   ioe.printStackTrace();
				   }
			   } else {
				   return;
			   }
		   } else {
			   // Null playlist, or null or blank filename.
		   }
		   
		   setStatus( PlaylistStatus.ERROR_SAVING );
		   broadcastError( filename, null );
	   }
	   /************************************* END PLAYLIST SAVE FUNCTION ************************************/
	   
	   static boolean isLoadingOrExpanding( final ContextWrapper cw ) {
	    	// Like the other helpers, this reads the persisted status, not the status field of a
	    	// running instance.
	    	PlaylistStatus stat = getStatus( cw );
	    	return ( stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING );
	    }
		
		static boolean isSavingOrExpanding( final ContextWrapper cw ) {
	    	PlaylistStatus stat = getStatus( cw );
	    	return ( stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING );
	    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A store is marked CANCELLED only when the status is not SAVING, so a save that is under
		// way is not flagged.
		if ( status != PlaylistStatus.SAVING && store != null && ( store.isPending() || store.isRunning() ) ) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long max_age = intent.getLongExtra( EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L );
				
				// For an empty filename, the error broadcast carries no FILENAME extra, because
				// filename is passed as null.
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				final Playlist load_playlist = loadPlaylist( filename, max_age );
				
				// Any of the three cancellation sources turns the result into CANCELLED_LOADING,
				// even if the load itself succeeded.
				if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				if ( load_playlist != null ) {
					   if ( load_playlist != null ) {
                           final Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction(
                   "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                           broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                           // The static field is set before the broadcast so that receivers
                           // calling getLoadedPlaylist get the new playlist.
                           playlist = load_playlist;
                           broadcastIntent.putExtra(
                   "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
                           sendBroadcast( broadcastIntent );
					   }
				} else {
				       // STATUS here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the store
				       // failed.
				       final Intent broadcastIntent = new Intent();
                       broadcastIntent.setAction(
                "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                       broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                       broadcastIntent.putExtra(
                "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS", status.name() );
                       broadcastIntent.putExtra(
                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", filename );
                       sendBroadcast( broadcastIntent );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the playlist from an earlier LOAD. If there is none, the
				// outer else sends ERROR_EXPANDING with no ID.
				Playlist load_playlist = playlist;
				
				Playlist expand_playlist = null;
				
				if ( load_playlist != null ) {
					final String playlist_id = load_playlist.id;
					final int files_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titles_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptions_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int track_types_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, because !"".equals(null) is true, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = ! "".equals( filename ) &&
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, load_playlist.id );
						return;
					} else if ( load_playlist != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							// The expander is put in the field so that a cancel from
							// onStartCommand can reach it while expand runs.
							expander = new Playlist.PlaylistExpander( load_playlist.id, load_playlist.title );
							
							if ( expander != null ) {
								final String[] files = res.getStringArray( files_id );
								final String[] titles = res.getStringArray( titles_id );
								final String[] descriptions = res.getStringArray( descriptions_id );
								final String[] track_types = res.getStringArray( track_types_id );
								
								// The new playlist keeps the loaded playlist's description,
								// author, category and image.
								expander.description = load_playlist.description;
								expander.author = load_playlist.author;
								expander.category = load_playlist.category;
								expander.image = load_playlist.image;
								
								expand_playlist = expander.expand(
										files, titles, descriptions, track_types ).build();
							}
						}
					}
					
					// This catches a cancel that arrived while expand was running.
					if ( ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist_id );
						return;
					}
					
					if ( expand_playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( expand_playlist != null ) {
							final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
          "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            playlist = expand_playlist;
                            broadcastIntent.putExtra(
               "com.sytabex.musikpopsunda.PlaylistManager.extra.PLAYLIST_ID", expand_playlist.id );
                            sendBroadcast( broadcastIntent );
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if ( save ) {
							savePlaylist( expand_playlist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlist_id );
						return;
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					
					return;
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// SAVE uses the static playlist. If it is null, savePlaylist reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( playlist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
	    
	    // This runs on the main thread before the intent is queued, so a cancel can reach work
	    // that the worker thread is running right now.
	    if ( intent != null ) {
	    	final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( store != null )
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				
				stopSelf();
			} 
		}
	    
	    // super queues every intent, including a cancel, to onHandleIntent, which ignores cancels.
	    return super.onStartCommand( intent, flags, startId );
	}
}
