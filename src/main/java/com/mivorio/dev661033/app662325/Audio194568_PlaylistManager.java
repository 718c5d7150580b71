/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. A successful load or expand
 * replaces the static currentPlaylist, which a later expand or save reads, so those actions only
 * have something to work on after a load or a call to setCurrentPlaylist. Cancel intents are
 * intercepted on the main thread in onStartCommand, which flags the worker and cancels any running
 * loader or expander.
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

public class Audio194568_PlaylistManager extends IntentService
{
	private static final String APPLICATIONNAME = "com.mivorio.dev661033.app662325";
	private static final String PLAYLISTMANAGER_BROADCAST_PREFIX = "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.broadcast.";
	
	/**
	 * Reads the status last persisted by setStatus and falls back to UNKNOWN when nothing has been
	 * stored yet; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper parentCtx)
	{
		final SharedPreferences prefs = parentCtx.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194568.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return PlaylistStatus.UNKNOWN;
	}
    
    public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.";
	}
    
    /**
     * These fields are used both by the worker thread running onHandleIntent and by the main
     * thread running onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean stopRequested;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty, and the instance started for a later expand or save still sees this
     * value.
     */
    private static Playlist currentPlaylist;
    
    public Audio194568_PlaylistManager() {
        super("Audio194568_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// A loader is cancelled only when no save is in progress, so a save running at destroy
    	// time is left to finish; a pending or running expander is cancelled in every case.
    	if (loadStatus != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
    		playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
    
    /**
     * Builds an explicit load intent for fileName; with a max age of 0, loadPlaylist accepts the
     * stored copy whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio194568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Always load from cache, we don't check for updates
    	return intent;
    }

    public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.action.LOAD";
    
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)	{
    
        Playlist pl = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            // Attempt to load the playlist
            try	{
            	// The time is taken before loading, so the age below is measured from when the
            	// request started.
            	long time = System.currentTimeMillis();
            	playlistStorage.load(this, fileName);
            	// Returns null without changing the status, which stays LOADING; onHandleIntent
            	// then reports either a cancellation or ACTION_NOT_LOADED.
            	if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
            		return pl;
            	}

            	// For example, with the default max age of 86400000 ms and a file stamped 2 hours
            	// earlier, age is 7200000 and the playlist is built as FRESH; a timestamp later
            	// than the request time gives a negative age and is treated as STALE.
            	long age = time - playlistStorage.timestamp;
            	
            	// If maxAgeMillisecs <= 0 the cached file is always used,
            	// the age check only applies when maxAgeMillisecs > 0
            	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            		pl = playlistStorage.build(this);
            		setStatus(PlaylistStatus.FRESH);
            		AudioService.onPlaylistLoaded(pl);
            	} else {
            		// A stale copy is not built, so null is returned and the caller broadcasts
            		// ACTION_NOT_LOADED carrying STALE.
            		setStatus(PlaylistStatus.STALE);
            	}
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    private void savePlaylist(Playlist pl, String fileName) {

    	// A null playlist or a null or empty filename is reported as ERROR_SAVING through
    	// ACTION_ERROR without touching storage.
    	if (pl == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
        // Replaces any loader left from a load, so a later cancel or onDestroy acts on this save's
        // loader.
        playlistStorage = new Playlist.PlaylistLoader(pl);
        if (playlistStorage != null) {
            try
            {
            	playlistStorage.save(this, fileName);
            	setStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction(ACTION_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra(EXTRA_FILENAME, fileName);
            	// ACTION_SAVED is sent only after save returns without an IOException.
            	broadcaster.sendBroadcast(intent);
            }
            catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(fileName, null);
            }
        }
    }
    
    public static final String ACTION_SAVED = PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = APPLICATIONNAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = APPLICATIONNAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = APPLICATIONNAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = APPLICATIONNAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = APPLICATIONNAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = APPLICATIONNAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = APPLICATIONNAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = APPLICATIONNAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = APPLICATIONNAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Updates the in-memory status and persists it synchronously with commit, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	loadStatus = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194568.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The current loadStatus is sent as EXTRA_STATUS, so setStatus must be called first for the
     * right error to be reported; the filename and playlist ID extras are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, loadStatus.name());
    	if (fileName != null)
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistID != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	broadcaster.sendBroadcast(intent);
    }
    
    public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194568.PlaylistManager.action.EXPAND";
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        // IntentService queues intents and handles them one at a time on its worker, so a cancel
        // handled only in onHandleIntent would wait until the running load or expand had finished;
        // checking here on the main thread flags the worker at once. The intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	stopRequested = true;
        	if (playlistStorage != null)
        		playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (playlistExpander != null)
        		playlistExpander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the cached playlist may be at most 86400000 ms, that
                // is 24 hours, old.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                } else {
                    Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);
                    // A load is reported as cancelled if a stop was requested or either worker
                    // object was cancelled, even when a playlist was built.
                    if (!stopRequested && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (pl != null) {
                        	// Playlist loaded successfully. Broadcast it.
                        	if (pl != null) {
                        		Intent ui = new Intent();
                        		ui.setAction(ACTION_LOADED);
                        		ui.addCategory(Intent.CATEGORY_DEFAULT);
                        		// currentPlaylist is replaced before the broadcast, so receivers
                        		// can already read the new playlist through getCurrentPlaylist.
                        		currentPlaylist = pl;
                        		ui.putExtra(EXTRA_FILENAME, fileName);
                        		ui.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        		broadcaster.sendBroadcast(ui);
                        	}
                        } else {
                        	// Playlist not loaded. Broadcast status for filename.
                    		Intent ui = new Intent();
                    		ui.setAction(ACTION_NOT_LOADED);
                    		ui.addCategory(Intent.CATEGORY_DEFAULT);
                    		// loadStatus here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    		// ERROR_LOADING, or still LOADING when the loader failed without an
                    		// exception.
                    		ui.putExtra(EXTRA_STATUS, loadStatus.name());
                    		ui.putExtra(EXTRA_FILENAME, fileName);
                    		broadcaster.sendBroadcast(ui);
                        }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist pl = currentPlaylist;
            	if (pl != null) {
            		Playlist ePl = null;
            		String playlistID = pl.id;
            		// All four array resource IDs must be supplied: they default to 0, which is
            		// not a valid resource ID, and getStringArray throws
            		// Resources.NotFoundException for an unknown ID.
            		int filesResID = intent.getIntExtra(Audio194568_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            		int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String fileName = intent.getStringExtra(EXTRA_FILENAME);
            		// A missing filename is null rather than empty, so it still passes this test,
            		// and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (stopRequested) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, pl.id);
                    	return;
            		} else if (pl != null) {
                        // Attempt to expand the playlist
            			Resources res = getResources();
            			if (res != null)	{
            	            // The expander starts from the current playlist's ID, title, folder,
            	            // source, shuffle and repeat modes, and the four resource arrays are
            	            // then added as tracks to build a new playlist.
            	            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
            	            if (playlistExpander != null) {
        			            String[] files = res.getStringArray(filesResID);
        			            String[] titles = res.getStringArray(titlesResID);
        			            String[] descriptions = res.getStringArray(descriptionsResID);
        			            String[] trackTypes = res.getStringArray(trackTypesResID);
        			            // Copy the details of the existing playlist
        		            	playlistExpander.folder = pl.folder;
        		            	playlistExpander.source = pl.source;
        		            	playlistExpander.shuffleMode = pl.shuffleMode;
        		            	playlistExpander.repeatMode = pl.repeatMode;
        			            ePl = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            	            }
            			}
        			}
        			
            		// A cancelled expander takes precedence over any built result; otherwise a
            		// null ePl is reported as ERROR_EXPANDING with the playlist ID.
            		if (playlistExpander == null || !playlistExpander.isCancelled()) {
		            	if (ePl != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
		            		AudioService.onPlaylistExpanded(pl);
		            		if (ePl != null) {
		                		Intent ui = new Intent();
		                		ui.setAction(ACTION_EXPANDED);
		                		ui.addCategory(Intent.CATEGORY_DEFAULT);
		                		currentPlaylist = ePl;
		                		ui.putExtra(EXTRA_PLAYLIST_ID, ePl.id);
		                		broadcaster.sendBroadcast(ui);
		                	}
		            		// The save runs after the ACTION_EXPANDED broadcast, within the same
		            		// worker call, and writes the expanded playlist.
		            		if (saveAfterExpanding)
		            			savePlaylist(ePl, fileName);
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		// Playlist not expanded. Broadcast status for playlist
		                	broadcastError(null, playlistID);
		            	}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistID);
            		}
            	} else {
            		// With no current playlist there is nothing to expand, and the error carries
            		// neither a filename nor a playlist ID.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports a null currentPlaylist as
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist pl = currentPlaylist;
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    public static final String ACTION_LOADED = PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
	/**
	 * These helpers read the persisted status, so any component can call them without holding a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper parentCtx) {
		return readStatus(parentCtx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper parentCtx)
	{
		PlaylistStatus status = readStatus(parentCtx);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper parentCtx)
	{
		PlaylistStatus status = readStatus(parentCtx);
		// EXPANDING also counts as saving; an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to
		// save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
