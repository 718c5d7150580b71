/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expand branch or savePlaylist. Each step records a PlaylistStatus
 * through updateStatus, both in a field and in shared preferences, so the static helpers
 * readStatus, isLoading, isSaving and isExpanding can check progress from other components. The
 * playlist that was loaded or expanded is kept in a static field that the next request reads.
 * Cancel requests are handled in onStartCommand on the main thread, which sets a flag and cancels
 * the running loader or expander; the worker thread checks these after each step.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194606_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.mivorio.dev661033.app662325.Audio194606.PlaylistManager.";
	
	private static final String PREFERENCES_NAME =
		"com.mivorio.dev661033.app662325.Audio194606.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR =
		ACTION_PREFIX + "broadcast.ERROR";	
	
	static final String EXTRA_PREFIX =
		"com.mivorio.dev661033.app662325.PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * 86,400,000 ms. This is the default maximum age when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	static final long MILLISECONDS_PER_DAY = 24*60*60*1000;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The field is static, so the playlist outlives each service instance, which stops once its
	 * queue is empty. It is set after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an IntentService.
	 */
	public Audio194606_PlaylistManager() {
		super("Audio194606_PlaylistManager");
	}

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
  	Intent intent =
  		new Intent(ACTION_LOAD, null, context, Audio194606_PlaylistManager.class);
  	intent.putExtra(EXTRA_FILENAME, playlistFilename);
  	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  	
  	return intent;
  }

  /*
   * Attempts to load playlist from file
   * 
   * Returns null if playlist was not loaded.  Check readStatus() to determine the reason.
   * 
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
  	Playlist playlist = null;
  	playlistLoader = new Playlist.PlaylistLoader();
  	
  	if (playlistLoader != null) {
  		try {
  			// The time is taken before loading, and age is measured from it to the loader's
  			// timestamp. For example, with a one-day limit and a file stamped two days earlier,
  			// age is 172,800,000, which is above 86,400,000, so the result is STALE. A timestamp
  			// in the future makes age negative, which also counts as stale.
  			long now = System.currentTimeMillis();
		  		
  			playlistLoader.load(this, filename);
  			// A cancelled or failed load returns null without writing a status, so the LOADING
  			// status set by onHandleIntent stays in place.
  			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
  				return playlist;

  			long age = now - playlistLoader.timestamp;
  			if (maxAgeMilliseconds > 0)
  				if (age < 0 || age > maxAgeMilliseconds) {
  					updateStatus(PlaylistStatus.STALE);
  					return playlist;
  				}

  			// The status becomes FRESH only after build succeeds, and AudioService is told about
  			// the new playlist after that.
  			playlist = playlistLoader.build(this); 
  			updateStatus(PlaylistStatus.FRESH);
  			
  			// Inform Audio Service
  			AudioService.onPlaylistLoaded(playlist);
  		} catch (FileNotFoundException e) {
	  		// This catch must come before the IOException catch because FileNotFoundException is a
	  		// subclass of IOException. Swapping them would not compile.
	  		updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	  		updateStatus(PlaylistStatus.ERROR_LOADING);
			}
  	}
  	
  	return playlist;
	}
	
  /**
   * The status is read from the preferences that updateStatus writes, so any component with a
   * context can see the last recorded state. If no status is stored, the result is UNKNOWN. Enum
   * valueOf throws IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
  	// Read from shared prefs
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(PREFERENCES_NAME, 0);
    if (sharedPrefs != null) {
    	if (sharedPrefs.contains(PREFS_STATUS))
      	status = PlaylistStatus.valueOf(
        		sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  public static String getActionPrefix() {
  	return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }
  
	// Saves the playlist to the specified file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends the save with ERROR_SAVING and an
		// error broadcast. The filename extra is added only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);                      
      broadcastError(filename, null);
      return;
		}

  	updateStatus(PlaylistStatus.SAVING);                      

    // The loader is kept in the shared field while saving. onDestroy skips cancelling it when the
    // status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
  	if (playlistLoader == null)
  		return;
  	
  	try {
  		playlistLoader.save(this, filename);
  		
			updateStatus(PlaylistStatus.SAVED);
			
			// PLAYLIST_SAVED is sent only after save returns without an IOException. It carries
			// the filename that was written.
			Intent browseIntent = new Intent();
      browseIntent.setAction(PLAYLIST_SAVED);
      browseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	browseIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(browseIntent);
		} catch (IOException e) {
			e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);                      
      broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously before returning, so the stored status is up to date before
	 * the broadcast that follows any call to this method.
	 */
	private void updateStatus(PlaylistStatus status) {
		// Store status
		this.status = status;
		
    // Save status to shared prefs
		SharedPreferences sharedPrefs =
			getSharedPreferences(PREFERENCES_NAME, 0);
    if (sharedPrefs != null) {
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
      if (sharedPrefsEditor != null) {
      	sharedPrefsEditor.putString(PREFS_STATUS, status.name());
      	sharedPrefsEditor.commit();
      }
    }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
  	intent.setAction(ERROR);
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
  	// The current status name tells receivers which step failed, for example ERROR_LOADING or
  	// CANCELLED_EXPANDING.
  	intent.putExtra(EXTRA_STATUS, status.name());
  	if (filename != null)
    	intent.putExtra(EXTRA_FILENAME, filename);
  	if (playlistId != null)
  		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  	broadcastManager.sendBroadcast(intent);
	}
  
	static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
    
  static boolean isExpanding(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
    // Both LOADING and EXPANDING count as loading.
    return (status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
    // Both SAVING and EXPANDING count as saving.
    return (status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
  	super.onCreate();
  	
  	// Every broadcast path uses broadcastManager. The IntentService runs onCreate before it hands
  	// any intent to onHandleIntent.
  	broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
  	// A loader is not cancelled on destroy while a save is in progress. A pending or running load
  	// is marked CANCELLED, and an active expander is cancelled.
  	if (status != PlaylistStatus.SAVING) {
  		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
  			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	}
  	
  	if (playlistExpander != null
  			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
  		playlistExpander.cancel();
  	}
  	
  	super.onDestroy();
  }
  
  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *        android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
  	
  	// A null intent is ignored without touching the status.
  	if (intent == null) {
  		return;
  	}
  	
  	String action = intent.getAction();

  	if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so isLoading reports true for the whole
      // request.
      updateStatus(PlaylistStatus.LOADING);
      
      // Get the filename
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);                    
        broadcastError(filename, null);
        return;
      }
      
      // Get maximum age
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    MILLISECONDS_PER_DAY);

      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
      // Cancellation is checked after the load, because onStartCommand can set these flags from
      // the main thread while loadPlaylist is running. A cancel outranks a loaded playlist.
      if (cancelled
      		|| (playlistLoader != null && playlistLoader.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);                        
        return;
      }
      
      // A null result is reported as PLAYLIST_NOT_LOADED together with the status loadPlaylist
      // left behind, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the reason.
      if (playlist == null) {
			  Intent browseIntent = new Intent();
        browseIntent.setAction(PLAYLIST_NOT_LOADED);
        browseIntent.addCategory(Intent.CATEGORY_DEFAULT);
      	browseIntent.putExtra(
      			Audio194606_PlaylistManager.EXTRA_STATUS, status.name());
      	browseIntent.putExtra(EXTRA_FILENAME, filename);
      	broadcastManager.sendBroadcast(browseIntent);
      	return;
      }

      if (playlist != null) {
  		  Intent browseIntent = new Intent();
        browseIntent.setAction(PLAYLIST_LOADED);
        browseIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is stored before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        
      	browseIntent.putExtra(EXTRA_FILENAME, filename);
      	browseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      	broadcastManager.sendBroadcast(browseIntent);
      }
  		
  		return;
  	}
  	
  	if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);
  		// Expanding works on the playlist already held, so it needs a prior load or a call to
  		// setCurrentPlaylist. Otherwise it ends in ERROR_EXPANDING.
  		Playlist playlist = currentPlaylist;
  		if (playlist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
  		String playlistId = playlist.id;
  		Playlist newPlaylist = null;

			// Get the expand parameters
      int filesResId =
      	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId =
        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId =
        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId =
        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename =
      	intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename forces saving off. A null filename still reads the extra, and
      // savePlaylist later rejects the null with ERROR_SAVING.
      boolean saveAfterCleaning =
    		("".equals(filename)
  				? false
  				: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
  			
      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);                        
        return;
      }
      // Expand
  		else if (playlist != null) {
  			Resources resources = getResources();
  			if (resources != null) {
  				playlistExpander =
  					new Playlist.PlaylistExpander(playlistId, playlist.title);
  				if (playlistExpander != null) {
		  			String[] files = resources.getStringArray(filesResId);
		  			String[] titles = resources.getStringArray(titlesResId);
		  			String[] descriptions = resources.getStringArray(descriptionsResId);
		  			String[] trackTypes = resources.getStringArray(trackTypesResId);

		  			// Pass on parameters from playlist
		  			playlistExpander.folder = playlist.folder;
		  			playlistExpander.source = playlist.source;
		  			playlistExpander.shuffleMode = playlist.shuffleMode;
		  			playlistExpander.repeatMode = playlist.repeatMode;
	          newPlaylist = playlistExpander
	          	.addTracks(files, titles, descriptions, trackTypes)
	          	.build();	
  				}
  			}
  		}

      // This check comes after addTracks and build, so a cancel that arrives during expansion
      // discards newPlaylist.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);                        
        return;
      }

      if (newPlaylist != null) {
        updateStatus(PlaylistStatus.EXPANDED);
      	
    		AudioService.onPlaylistExpanded(playlist);

    		if (newPlaylist != null) {
  		    Intent browseIntent = new Intent();
          browseIntent.setAction(PLAYLIST_EXPANDED);
          browseIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The expanded playlist replaces the current one before the broadcast, so a later save
          // or expand uses it.
          currentPlaylist = newPlaylist;
          
          browseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      		broadcastManager.sendBroadcast(browseIntent);
  		  }

  		  // Saving runs on the same worker thread right after the broadcast. It moves the status
  		  // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
  		  if (saveAfterCleaning)
          savePlaylist(newPlaylist, filename);
      }
      else {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);                        
      }
      
  		return;
  	}

  	if (ACTION_SAVE.equals(action)) {
      updateStatus(PlaylistStatus.SAVING);

      Playlist playlist = currentPlaylist;
      String filename =
      	intent.getStringExtra(EXTRA_FILENAME);

    	// Saving uses whichever playlist is current when the intent is handled, which may be one
    	// that an earlier expand replaced.
    	savePlaylist(playlist, filename);

      return;
  	}
  	
  	if (ACTION_CANCEL.equals(action)) {
  		// Cancelling is handled in onStartCommand
  		return;
  	}
  	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before super queues the intent. This lets a cancel
    // take effect while the worker is still busy with an earlier request.
    if (intent != null)
      if (ACTION_CANCEL.equals(intent.getAction())) {
      	cancelled = true;
      	
      	// Cancel any running load or expansion
      	if (playlistLoader != null)
      		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      	if (playlistExpander != null)
      		playlistExpander.cancel();
      	
        // stopSelf stops the service, which leads to onDestroy. The cancel intent is still passed
        // to super and queued.
        stopSelf();
      }

    return super.onStartCommand(intent, flags, startId);
	}
  
}
