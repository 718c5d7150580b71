/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, reporting each outcome
 * through local broadcasts. onHandleIntent sends each action down its own path: loading goes
 * through loadPlaylist and its age check, expanding builds a new playlist from string-array
 * resources using the current playlist's settings, and saving writes the current playlist through
 * a PlaylistLoader. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and its helpers can query progress from any context. The static
 * currentPlaylist is shared across service instances and is replaced after each successful load or
 * expand. Cancel requests arrive through onStartCommand on the main thread and set flags that the
 * worker thread checks after its long steps.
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

/***  This class is used to load from storage a playlist from a given filename. It is also used to save playlist objects to disk.
 *    When a playlist is finished loading it is broadcast to all playlist manager observers.
 */
public class Audio194634_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate; every broadcast below relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast read it to
	 * report which failure occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; load and expand write it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio194634_PlaylistManager() {
		super("Audio194634_PlaylistManager");
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, with the status
	 * set to match in the stale and exception cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long duration;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		try {
			if (loader != null) {
				// Captured before the load starts, so the file's age is measured from the time of
				// the request.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					duration = timeNow - loader.timestamp;
					// A max age of zero or less turns this check off. Example: with maxAgeMillis
					// 86400000 and a timestamp 172800000 ms old, duration exceeds the limit, so
					// the result is STALE and null. A timestamp in the future gives a negative
					// duration and also counts as stale.
					if ((maxAgeMillis > 0) && ((duration < 0) || (duration > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Building happens only after the age check passes, so stale data is never
					// turned into a Playlist.
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// be reported as NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Called during static initialisation of the ACTION_ constants below, so it must not depend on
	 * instance state.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app662325.Audio194634.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194634_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so this intent loads the file whatever its
		// age. An intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename is rejected before any I/O. broadcastError omits the filename
		// extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field. onDestroy leaves the loader alone while the status is
		// SAVING, so a save in progress is not marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// On success, observers receive PLAYLIST_SAVED with the filename. Reaching the
				// code after the try block means an IOException occurred.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the status is written to storage before this returns and a
	 * readStatus call made right after sees it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences p = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194634.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call setStatus with the specific error
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctxt.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194634.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains(STATUS)) {
				String s = p.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus s = readStatus(ctxt);
		// EXPANDING counts as loading here, and isSaving below treats it the same way.
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus s = readStatus(ctxt);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is skipped during SAVING so that a shutdown in mid-save does not mark the
		// write as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	  @Override
	  protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	      return;
	    }

	    String action = intent.getAction();
	    if (ACTION_LOAD.equals(action))
	    {
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    	// A load with no filename fails at once with ERROR_LOADING and never reaches
	    	// loadPlaylist.
	    	if ((filename == null) || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    	// Cancellation is checked after loading and takes priority, so even a successfully
	    	// loaded playlist is discarded and reported as CANCELLED_LOADING.
	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	if (playlist != null) {
	    		// broadcast to playlistmanager observers
	    		if (playlist != null) {
	    			Intent intent2 = new Intent();
	    			intent2.setAction(ACTION_PLAYLIST_LOADED);
	    			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Set before the broadcast, so receivers that call getCurrentPlaylist already
	    			// see the new playlist.
	    			currentPlaylist = playlist;
	    			intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcaster.sendBroadcast(intent2);
	    		}
	    	}
	    	else {
    			// A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING, and
    			// the status extra tells receivers which.
    			Intent intent2 = new Intent();
    			intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
    			intent2.addCategory(Intent.CATEGORY_DEFAULT);
    			intent2.putExtra(EXTRA_STATUS, status.name());
    			intent2.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(intent2);
	    	}
	    }
	    else if (ACTION_EXPAND.equals(action))
	    {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Expanding needs an earlier successful load or setCurrentPlaylist call, or it fails
	    	// with ERROR_EXPANDING.
	    	Playlist playlist = currentPlaylist;
	    	if (playlist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}

	    	String sourcePlaylistId = playlist.id;
	    	// The four resource ids default to 0 when the extras are absent, and 0 is not a valid
	    	// Android resource id, so callers must supply all four.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// An empty filename turns saving off. A null filename still passes through here, and
	    	// savePlaylist then rejects it with ERROR_SAVING.
	    	boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    	
	    	Playlist pl = null;
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null ,sourcePlaylistId);
	    		return;
	    	}
	    	else if (playlist != null) {
	    		Resources res = getResources();
	    		if (res != null) {
	    			// The new playlist keeps the source's id, title, folder, shuffle mode, source
	    			// and repeat mode, and gets tracks from the four resource arrays.
	    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    			if (expander != null) {
	    				String[] files = res.getStringArray(filesResId);
	    				String[] titles = res.getStringArray(titlesResId);
		    			String[] descriptions = res.getStringArray(descriptionsResId);
		    			String[] trackTypes = res.getStringArray(trackTypesResId);
		    			expander.folder = playlist.folder;
		    			expander.shuffleMode = playlist.shuffleMode;
		    			expander.source = playlist.source;
		    			expander.repeatMode = playlist.repeatMode;
		    			pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    			}
	    		}
	    	}
	    	// The expander can be cancelled from onStartCommand while addTracks or build is
	    	// running, so it is checked again after building.
	    	if ((expander != null) && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null ,sourcePlaylistId);
	    		return;
	    	}
	    	if (pl != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(playlist);
	    		if (pl != null) {
	    			Intent intent2 = new Intent();
	    			intent2.setAction(ACTION_PLAYLIST_EXPANDED);
	    			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Replaced before the optional save, so savePlaylist writes the expanded
	    			// playlist rather than the original.
	    			currentPlaylist = pl;
	    			intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	    			broadcaster.sendBroadcast(intent2);
	    		}
	    		if (saveAfterExpanding) {
	    			savePlaylist(pl, filename);
	    		}
	    		return;
	    	}

	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	broadcastError(null, sourcePlaylistId);
	    	return;
	    }
	    else if (ACTION_SAVE.equals(action))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
	    	// ends in ERROR_SAVING.
	    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
	    else if (ACTION_CANCEL.equals(action))
	    {
	    	// cancellation is handled in onStartCommand
	    }
	  }
	  
	  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work. The cancel intent itself still reaches
		// onHandleIntent, where it does nothing. The cancelled flag is never cleared on this
		// instance.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
	    	cancelled = true;
	    	if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
	    	stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	  }

	  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	  public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	  public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	  public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	  public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	  public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	  
	  public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  public final static String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	  public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	  public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	  public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	  public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

	  public final static String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	  
	public final static String STATUS = "STATUS";
	
	/**
	 * Applies only when a load intent carries no max-age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = (long)(86400000); // 1 day
}
