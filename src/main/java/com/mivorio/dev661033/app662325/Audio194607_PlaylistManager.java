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
 * An {@link IntentService} subclass for managing playlists in a background thread.
 * 
 * NOTE: Other components can access the playlist status (and last loaded playlist) if they
 * clearly want to know but DO NOT MEDDLE.
 * 
 */
public class Audio194607_PlaylistManager extends IntentService {
	
	// Last playlist loaded or expanded
	private static Playlist lastPlaylist = null;

	// Playlist loader - made volatile to enable invocation from other threads (e.g. for cancellation)
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Playlist expander - made volatile to enable invocation from other threads (e.g. for cancellation)
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Cancelled
    private volatile boolean cancelled;
    
	// Broadcast manager 
	private LocalBroadcastManager broadcastManager;	   
	
	// Create an intent that loads a given playlist immediately
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio194607_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", 
				filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is used however old its file is.
		intent.putExtra(
				"com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	// Load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {       
		
		Playlist playlist = null;
		
    	// Read the playlist from the given file and create an in memory representation
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// The time is taken before loading, so the time spent reading the file does not
        		// count towards the playlist's age.
        		long systemTime = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		// Check loaded okay
        		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        			// Returns null without setting a status, so the status stays whatever
        			// onHandleIntent set before the call (normally LOADING).
        			return playlist;
        		}
        		// Check age of loaded document and don't use it if it's older than the specified max age
        		// or if it's (erroneously) in the future
        		long age = systemTime - playlistLoader.timestamp;
        		// Example: with the default max age of 86400000 ms (one day), a file modified
        		// 90000000 ms before the load started is reported STALE; a modification time after
        		// the start gives a negative age and is also STALE.
        		if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
	        	// And make playlist ready for action
        		playlist = playlistLoader.build(this);
	        	setStatus(PlaylistStatus.FRESH);
	        	
	        	// Hand the loaded playlist to the audio service
	        	AudioService.onPlaylistLoaded(playlist);
	        	
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error, so
                // listeners can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	return playlist;       
    }
	
    // Read status - can be used by components to double-check status 
    // of playlist manager following a bind if necessary
 	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the preferences hold no status, for example before the service has
		// ever run.
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
			// constant can break reads of a status saved under the old name.
			pStatus = PlaylistStatus.valueOf(sharedPref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
 	}
	
    // Save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		
    	// Make sure we have enough basic data to save
    	if (playlist != null && filename != null && !"".equals(filename)) {
     		// Any IOException from save falls through to the error status and broadcast below.
     		try {
    	        setStatus(PlaylistStatus.SAVING);
	    		playlistLoader = new Playlist.PlaylistLoader(playlist);
	    		if (playlistLoader == null) {
	    			return;
	    		} else {
	    			playlistLoader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        // Broadcast that this is saved
			    	Intent intent2 = new Intent();
			    	intent2.setAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    	intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			    	intent2.putExtra(
			    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
			    			filename);
			        broadcastManager.sendBroadcast(intent2);	                        
			        // Returns so that the ERROR_SAVING status and broadcast below are reached only
			        // when the save did not complete.
			        return;	
	    		}
	    	} catch (java.io.IOException e) {
	    		e.printStackTrace();
	    	}
    	}
        // Reached on a null playlist, a null or empty filename, or a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	// Set status
	private void setStatus(PlaylistStatus pStatus) {
		// We keep a local copy for speed but storing status in preferences as well
		// enables other components to check the status if they clearly want to know but DO NOT MEDDLE
		status = pStatus;
		// This preferences file name must match the one in readStatus, or readers will only ever
		// see UNKNOWN.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager", MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor preferenceEditor = sharedPref.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("STATUS", pStatus.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// and other components reading it get the current value.
				preferenceEditor.commit();			        				    
			}
		}
	}
    
	// Broadcast error
    private void broadcastError(String filename, String playlistId) {
    	
        // Broadcast that this operation has failed
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(
        		"com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", 
        		status.name());
        if (filename != null) {
	    	intent.putExtra(
	    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", 
	    			filename);
        }
        if (playlistId != null) {
	    	intent.putExtra(
	    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", 
	    			playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
    
	// Get last playlist
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	// Set last playlist
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	// Get the prefix shared by this service's action and broadcast names
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.";
	}
	
	// Check if the playlist manager has a background thread expanding a playlist
 	static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus pStatus = readStatus(contextWrapper);
    	return pStatus == PlaylistStatus.EXPANDING; 
	}	

	// Check if the playlist manager has a background thread loading or expanding a playlist
 	static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus pStatus = readStatus(contextWrapper);
    	// EXPANDING counts as loading because an expansion can also be followed by a save.
    	return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING; 
	}	

	// Check if the playlist manager has a background thread saving or expanding a playlist
 	static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus pStatus = readStatus(contextWrapper);
    	// EXPANDING counts as saving because an expansion may save its result when it finishes.
    	return pStatus == PlaylistStatus.SAVING  || pStatus == PlaylistStatus.EXPANDING; 
	}	
 	
    public Audio194607_PlaylistManager() {
        super("Audio194607_PlaylistManager");
    }
    
    @Override
    public void onCreate() {   
        super.onCreate();
        // Get the broadcasting manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
     }

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so that a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Mark an unfinished load as cancelled unless a save is in progress
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// Cancel an unfinished expansion
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	    	
	        // Load a playlist. 
	        if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.LOAD".equals(action)) {
	        	// LOADING is stored before the filename is checked, so isLoading reports true for
	        	// the whole request, including one that fails at once.
	        	setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
		        // The default is one day; createLoadIntent passes 0 to turn the age check off.
		        long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		        if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		        } else {
		        	// Have a go at loading	
			        Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		        	// Report a cancellation if the service, the loader or the expander was cancelled,
			        // otherwise report whether the playlist was loaded
			        if (cancelled ||
				            (playlistLoader != null && playlistLoader.isCancelled()) ||
				            (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
                    } else if (playlist != null) {
				        if (playlist != null) {	                        
					    	Intent intent2 = new Intent();
					    	intent2.setAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);	                    
					    	// lastPlaylist is only replaced by a playlist that loaded successfully
					    	// and was not cancelled.
					    	lastPlaylist = playlist;
					    	// Add the filename so the broadcast listener can do
					    	// something if it wants with the playlist it came from
					    	intent2.putExtra(
					    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", 
					    			filename);
					    	// Add the new playlist id as well to enable listener
					    	// to decide if it needs to update views etc 
					    	intent2.putExtra(
					    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", 
					    			playlist.id);
					        broadcastManager.sendBroadcast(intent2);	                        
					        // Bye!
					        return;	
				        }
                    } else {
				        // Broadcast that it hasn't been loaded (but NOT that it has failed)
				    	Intent intent2 = new Intent();
				    	// This covers STALE, NOT_FOUND and ERROR_LOADING, and also a failed
				    	// loader, which keeps the LOADING status; listeners can read the cause
				    	// from the STATUS extra.
				    	intent2.setAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				        intent2.putExtra(
				        		"com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", 
				        		status.name());
				    	intent2.putExtra(
				    			"com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", 
				    			filename);
				        broadcastManager.sendBroadcast(intent2);	                        
                    }
		        }
	        // Expand a playlist
            } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                // Make sure we have a playlist
                if (playlist != null) {
                	String playlistId = playlist.id;
		        	// And we have the audio item resource arrays for files/titles/descriptions/track types
	        		int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	        String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");    	        
	    	        // A null filename passes this test, but savePlaylist then rejects it and
	    	        // reports ERROR_SAVING.
	    	        boolean save = true && 
	    	        		!"".equals(filename) && 
	    	        		intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    	        Playlist expandedPlaylist = null;
			        if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);  		        	
			            return;
			        } else if (playlist != null) {
		                Resources resources = getResources();
		                // If we have the resources required, try and expand
			        	if (resources != null) {
				        	// Ok try expanding this playlist
			                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				        	if (playlistExpander != null) {
				        		String[] files = resources.getStringArray(filesResId);
				        		String[] titles = resources.getStringArray(titlesResId);
				        		String[] descriptions = resources.getStringArray(descriptionsResId);
				        		String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	playlistExpander.folder = playlist.folder;
			                	playlistExpander.source = playlist.source;
			                	playlistExpander.shuffleMode = playlist.shuffleMode;
			                	playlistExpander.repeatMode = playlist.repeatMode;
	                            expandedPlaylist = playlistExpander
                            		.addTracks(files, titles, descriptions, trackTypes)
                            		.build();
		                		} 
			        	}
			        }
			        // A cancelled expander is checked before the result, so a cancellation is
			        // never reported as EXPANDED.
			        if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);  		        	
			        } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    	// Let the audio service know about the expansion
			        	AudioService.onPlaylistExpanded(playlist);
				        if (expandedPlaylist != null) {	                        
					    	Intent intent2 = new Intent();
					    	intent2.setAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);	                    
					    	// lastPlaylist now holds the expanded playlist, which a later SAVE
					    	// intent will write.
					    	lastPlaylist = expandedPlaylist;
					    	intent2.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					        broadcastManager.sendBroadcast(intent2);	                        
				        }
				        // If saving was requested then try saving the playlist
			            if (save) {
			            	savePlaylist(expandedPlaylist, filename);
			            }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);            
			            broadcastError(null, playlistId);  		        	
                    }
                // Sorry no playlist
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);            
		            broadcastError(null, null);  		        	
                }
	       
	        // Save a playlist
	        } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.SAVE".equals(action)) {
	        	// SAVING is set here; savePlaylist sets it again and then moves on to SAVED or
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
		        final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
		        savePlaylist(lastPlaylist, filename);
	        
	        // Cancel intent 
	        } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancellation happens in onStartCommand
	        }
	    }
	}

	// Cancel intents are handled here so that they take effect while
	// onHandleIntent is still busy loading or expanding a playlist
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel intent implies cancel everything
	        if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.CANCEL".equals(action)) {
		        // The flag stays true for the rest of this service instance, so any later load or
		        // expand in the same instance is reported as cancelled.
		        cancelled = true;
	            if (playlistLoader != null) {
	            	// Mark the loader as cancelled
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	            	// Cancel the expander
	            	playlistExpander.cancel();
	            }
	            // Full stop
	            stopSelf();
	        }
	    }
	    // Calling the superclass method is what queues the intent for onHandleIntent, including
	    // CANCEL intents, which then do nothing there.
	    return super.onStartCommand(intent, flags, startId);
	}	
}
