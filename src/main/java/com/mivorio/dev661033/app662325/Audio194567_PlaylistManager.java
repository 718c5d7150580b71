/*
 * An IntentService that reads a playlist file, adds tracks to the current playlist from
 * string-array resources, and writes playlists back to storage, all on its worker thread. A loaded
 * or expanded playlist is kept in a static field, so later intents, and other classes through the
 * static accessors, work on the same object. Each step persists a status in private preferences,
 * and the static isLoading, isSaving and isExpanding helpers read that status back. ACTION_CANCEL
 * is handled on the main thread in onStartCommand by flagging the running loader or expander. The
 * worker loop checks those flags after each step.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio194567_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding a single entry under the STATUS key: the name of a PlaylistStatus
	 * constant, which getStatus turns back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager";
	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED= "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so once set, later load and
	 * expand requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
    public Audio194567_PlaylistManager() {
        super("Audio194567_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without an age limit.
     * 
     * @param context the context used to address this service
     * @param filename the playlist file to load
     */
    static Intent createLoadIntent(final Context context, final String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio194567_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // Zero disables the age check in loadPlaylist, unlike the 24-hour default that
	    // onHandleIntent uses when this extra is absent.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
	    return intent;
    }
    
    /**
     * Returns null when loading is cancelled, fails, finds the file too old or throws; only the
     * successful path sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      	Playlist playlist = null;
      	
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
	    		// A cancelled or failed load that throws nothing leaves the status at LOADING, set
	    		// by the caller, and returns null.
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long age = loadStart - loader.timestamp;
	    			// With maxAgeMillisecs 3600000 and a file stamped 5000 ms before loadStart,
	    			// age is 5000 and the playlist is built; a timestamp later than loadStart
	    			// gives a negative age and counts as STALE.
	    			if (maxAgeMillisecs <= 0 || (!(age < 0) && !(age > maxAgeMillisecs))) {
		    			playlist = loader.build(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	        } catch (FileNotFoundException fnfe) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
      	
    	return playlist;
    }

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is missing; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
        	playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Same text as PREFS_NAME plus a trailing dot; the action and broadcast names start with it,
     * but the extra names use a shorter prefix.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev661033.app662325.Audio194567.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or a null playlist skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	  		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps the success path from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static status checks see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status =  status;
		
	    // Update status preference
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(STATUS, status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so each caller sets the failure status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;		
	}
    
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is delivered, and every broadcast
		// path relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so a write in progress is not cut off; an active
		// expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null) {
			 if (loader.isPending() || loader.isRunning()) {
				 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
		}
		if (expander != null) {
			 if (expander.isPending() || expander.isRunning()) {
				 expander.cancel();
			 }
		}
		super.onDestroy();
	}
	
    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day, 24 * 60 * 60 * 1000 = 86400000 ms, when the extra is
            	// missing.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// Report a cancellation instead of a result if the service, the loader or the expander was cancelled
          		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
          		}
            	if (playlist != null) {
    	            if (playlist != null) {
    					Intent localIntent = new Intent();
    					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The shared playlist is replaced only when loading succeeds and nothing
    					// was cancelled.
    					currentPlaylist = playlist;
    					localIntent.putExtra(EXTRA_FILENAME, filename);
    					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(localIntent);
    	            }
            	} else {
					// Covers stale, missing and unreadable files as well as silent loader
					// failures; EXTRA_STATUS tells receivers which case occurred.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
            	// This local shadows the static field, which is why the assignment below names the
            	// class explicitly.
            	Playlist currentPlaylist = Audio194567_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
                	final String playlistId = currentPlaylist.id;
                	// All four resource ids are required: each is passed to getStringArray, which
                	// throws Resources.NotFoundException for an id such as the default 0.
                	final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename disables saving; a null one passes this test but then
                	// makes savePlaylist report ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
	            		return;
	            	} else if (currentPlaylist != null) {
		                Resources res = getResources();
		                if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits the folder, source, repeat and
								// shuffle modes of the playlist being expanded.
								expander.folder = currentPlaylist.folder;
								expander.source = currentPlaylist.source;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
				                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
		                }
	            	}

	            	if (expander != null && expander.isCancelled()) {
	            		// Have been cancelled
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was current before expansion,
						// since the static field is replaced only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio194567_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
            			
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	setStatus(PlaylistStatus.SAVING);
            	// A null current playlist or missing filename makes savePlaylist report
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would reach this intent only after the current job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which again cancels a loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		// The super call still queues every intent, including cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
