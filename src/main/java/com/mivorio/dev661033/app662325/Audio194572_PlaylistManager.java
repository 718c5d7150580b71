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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread;
 * progress is kept both in a field and in shared preferences so other components can read it, and
 * every outcome is announced by a local broadcast.
 */
public class Audio194572_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.action.SAVE";
	// Declare static final Strings that broadcasting listeners will use to identify specific broadcasts.
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Declare static final Strings that broadcasting listeners will use to identify extra data in broadcasts.
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Maximum age of a playlist file when the load intent does not specify one (one day).
	private static final long DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;
	// Declare a static Playlist that will be available to other components.
	private static Playlist currentPlaylist = null;
	// Declare the PlaylistLoader.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can cancel an expansion that
	 * is running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Declare that the data is not cancelled.
	private volatile boolean cancelled = false;
	// Declare the broadcaster.
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the value last written to preferences by setStatus; broadcastError reports this
	 * value, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

public Audio194572_PlaylistManager() {
		super("Audio194572_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the named file whatever its age, since the maximum age is zero.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio194572_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A maximum age of zero disables the age check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}	
     
    /**
     * The shared preferences file name is this prefix without its trailing dot, and the error
     * broadcast action is this prefix plus "broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev661033.app662325.Audio194572.PlaylistManager.";
    }
    
    @Override
	public void onCreate() {
	    super.onCreate();
	    // Get a handle to the broadcast manager.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}    
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// The system may redeliver a null intent; there is nothing to do with it.
    	if(intent == null)
    		return;
    	
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without a maximum age fall back to one day, while createLoadIntent always
            // passes zero.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS);
            // An empty name is refused before any loader is created, and it is reported with the
            // generic error broadcast rather than PLAYLIST_NOT_LOADED.
            if(fileName == null || "".equals(fileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(fileName, null);
            	return;
            }
            // Load the playlist from the specified file.
            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Make sure that the loading wasn't cancelled before continuing.
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(fileName, null);
            }
            else if(playlist != null) {
            	// Broadcast a success message.
            	if(playlist != null) {
            		// Create an intent for broadcasting.
            		Intent playlistLoadedIntent = new Intent();
            		// Include an identifying action string.
            		playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Make the playlist available to other components.
            		currentPlaylist = playlist;
            		// Include some data.
            		playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);            		
            		playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		// Broadcast.
            		broadcaster.sendBroadcast(playlistLoadedIntent);
            	}
            }
            else {
            	// Broadcast a failure message.
            	// Create an intent for broadcasting.
            	Intent notLoadedIntent = new Intent();
	    		// Include an identifying action string.
            	notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// Include some error info.
            	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            	notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	    		// Broadcast.
            	broadcaster.sendBroadcast(notLoadedIntent);
            }	
        } 
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	boolean saveAfterExpanding = false;
        	// Get an "official" reference to the playlist that is to be expanded.
        	Playlist unexpandedPlaylist = currentPlaylist;
        	if(unexpandedPlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
        	}
        	// The id is taken before expanding so that error broadcasts can still name the
        	// playlist if expanding fails.
        	String origPlayListId = unexpandedPlaylist.id;
        	// Get the extras.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving is only considered when a file name is present; a null name passes this check
        	// but savePlaylist later refuses it and reports ERROR_SAVING.
        	if(!"".equals(playlistFileName))
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist expandedPlaylist = null;
        	// Before starting to expand, check if the expanding has been cancelled.
        	if(cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, unexpandedPlaylist.id);
            	return;
        	}
        	else {
	        	// A resource id that is missing from the intent arrives as 0, which getStringArray
	        	// does not accept.
	        	Resources resources = getResources();
	        	if(resources != null) {
		        	playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
		        	if(playlistExpander != null) {
		        		// Get the data needed for expanding the playlist.
		        		String[] files = resources.getStringArray(filesResId);
		        		String[] titles = resources.getStringArray(titlesResId);
		        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        		String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		Playlist.PlaylistExpander expander = playlistExpander;
		        		// Copy whatever parameters need to be copied.
		        		expander.folder = unexpandedPlaylist.folder;
		        		expander.shuffleMode = unexpandedPlaylist.shuffleMode;
		        		expander.source = unexpandedPlaylist.source;
		        		expander.repeatMode = unexpandedPlaylist.repeatMode;
		        		// Expand the playlist.
		        		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        	}
	        	}
        	}
        	// Make sure that the expanding wasn't cancelled before continuing.
        	if(playlistExpander != null && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, origPlayListId);
        	}
        	else if(expandedPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// Inform the audio service that the playlist has been expanded.
        		AudioService.onPlaylistExpanded(unexpandedPlaylist);
        		// Broadcast a success message.
        		if(expandedPlaylist != null) {
	        		// Create an intent for broadcasting.
	        		Intent playlistExpandedIntent = new Intent();
	        		// Include an identifying action string.
	        		playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	        		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Make the playlist available to other components.
	        		currentPlaylist = expandedPlaylist;
	        		// Include some data.
	        		playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        		// Broadcast.
	        		broadcaster.sendBroadcast(playlistExpandedIntent);
        		} // if(expandedPlaylist != null)
	        	// If the playlist is to be saved (in expanded form), save it.
	        	if(saveAfterExpanding)
	        		savePlaylist(expandedPlaylist, playlistFileName);
	        } // else if(expandedPlaylist != null)
        	else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, origPlayListId);
        	}
        } 
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Whatever is current at this moment is saved; a null playlist or a missing file name
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } 
        else if(ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in "onStartCommand",
        	// so there is no need to do anything here.
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Declare that this operation is cancelled.
    			cancelled = true;
    			if(playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(playlistExpander != null)
    				playlistExpander.cancel();
    			// Stop the Service.
    	    	stopSelf();
    		}
    	}
		// The cancel intent is still queued, which is why onHandleIntent must ignore
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	public void onDestroy() {
    	// A pending or running load is cancelled on teardown, but not while saving, since
    	// playlistLoader then refers to the writer.
    	if(status != PlaylistStatus.SAVING) {
    		if(playlistLoader != null) {
	    		if(playlistLoader.isPending() || playlistLoader.isRunning())
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if(playlistExpander != null) {
	    	if(playlistExpander.isPending() || playlistExpander.isRunning())
	    		playlistExpander.cancel();
	    }
		super.onDestroy();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	// Any component can read the status this way, even when the service is not running; the
    	// status is not reset when the service stops.
    	SharedPreferences prefs = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().lastIndexOf('.')), MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS")) {
       		String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
       		// valueOf throws if the stored string is not the name of a PlaylistStatus constant.
       		readStatus = PlaylistStatus.valueOf(statusStr);
    	}
		return readStatus;
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().lastIndexOf('.')), MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so a readStatus call made right after returns the
    			// new value.
    			editor.commit();
    		}
    	}
    }

	private void broadcastError(String fileName, String playListId) {
		// Create an intent for broadcasting.
		Intent errorIntent = new Intent();
		// Include an identifying action string.
		errorIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include some error info.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playListId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		// Broadcast.
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Load the playlist from the file, unless the file is older than the
	 * specified maximum age.  The age is checked before the file's
	 * content is read.
	 * @param fileName the filename.
	 * @param modifiedAfterMillisecs the maximum age of the file in
	 * milliseconds; zero or less disables the age check.
	 * @return the loaded Playlist (status FRESH), or NULL if the file
	 * could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String fileName, long modifiedAfterMillisecs) {
		Playlist loadedPlaylist = null;
		// Instantiate the PlaylistLoader.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A file stamped in the future gives a negative age and is treated as stale.
					long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					// For speed's sake, check the recency of the loaded file 
					// before actually retrieving the content.
					if(modifiedAfterMillisecs <= 0 // Don't care about recency.
						|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= modifiedAfterMillisecs)) { // It is recent enough.
						// Load all of the playlist's data elements and metadata.
						loadedPlaylist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException nfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(loadedPlaylist);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or an empty name falls through to the error path below.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
    		// Instantiate the PlaylistLoader.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
		    		// Create an intent for broadcasting.
					Intent playlistSavedIntent = new Intent();
		    		// Include an identifying action string.
					playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Include some data.
					playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		    		// Broadcast.
					broadcaster.sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);    	
	}

	/**
	 * Return the playlist that was most recently loaded or expanded.
	 * @return the current Playlist, or NULL if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expansion may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
