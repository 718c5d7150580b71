/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers, and each outcome is reported as a
 * local broadcast. The static currentPlaylist passes data between steps: a successful load or
 * expansion stores its result there, expansion reads it as input, and save writes whatever it
 * holds. Expansion therefore needs an earlier load or setCurrentPlaylist call.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194577_PlaylistManager extends IntentService 
{
	private static final String ACTION_PREFIX 					= "com.mivorio.dev661033.app662325.Audio194577.PlaylistManager."; 
	private static final String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 					= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 					= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
	
 	private static final String PLAYLIST_SAVED_BROADCAST 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST 				= ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// extras use a prefix without the "Audio194577." part
	private static final String EXTRA_PREFIX					= "com.mivorio.dev661033.app662325.PlaylistManager.";
	private static final String EXTRA_FILENAME					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS					= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFERENCES_NAME				= "com.mivorio.dev661033.app662325.Audio194577.PlaylistManager";
	private static final String STATUS_KEY 						= "STATUS"; 

	/**
	 * Created in onCreate, so it is ready before any request reaches onHandleIntent; every
	 * broadcast below goes through it and reaches only receivers registered in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it survives between service instances; the IntentService framework destroys an
	 * instance once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to writeStatus; broadcastError and the not-loaded broadcast copy
	 * it into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both worker objects are kept in fields so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel whichever one the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio194577_PlaylistManager() 
	{
		super("Audio194577_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio194577_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	    return intent;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reports true during EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also reports true during EXPANDING, so during an expansion isLoading and isSaving both
	 * return true.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no request has written a status yet; stored values come only from
	 * writeStatus as enum names, so valueOf parses them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if(preferences != null)
    	{
  	  		if(preferences.contains(STATUS_KEY))
  	  		{
  	  			String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
  	  			result = PlaylistStatus.valueOf(statusName);
  	  		}
    	}
    	return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null)
			return playlist;
		try
		{
			// The time is taken before loading, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = now - playlistLoader.timestamp;
				// With a max age of 86,400,000 and a file timestamp 90,000,000 ms before now, the
				// age exceeds the limit and the result is STALE with a null playlist; a timestamp
				// later than now gives a negative age, which is also STALE unless the max age is 0
				// or less.
				if(maxAgeMillisecs <= 0 ||
				   (age >= 0 && age <= maxAgeMillisecs))
				{
					playlist = playlistLoader.build(this);
					writeStatus(PlaylistStatus.FRESH);
					// AudioService is told first; onHandleIntent then stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else 
				{
					writeStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) 
		{
			writeStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		// A cancelled or failed load returns null without writing a status here; onHandleIntent
		// then checks for the cancel.
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || 
		   fileName == null || "".equals(fileName))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// SAVING is written before the loader is replaced, so onDestroy, which skips cancelling
		// while the status is SAVING, does not stop this write.
		writeStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
			return;
		try
		{
			playlistLoader.save(this, fileName);
			
			writeStatus(PlaylistStatus.SAVED);
			
			// broadcast saved results
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			// Sent only after SAVED has been committed, so receivers that call readStatus see the
			// final state.
			broadcastManager.sendBroadcast(intent);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so once this returns a readStatus call from any context
		// of this app sees the new value.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if(preferences != null)
    	{
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if(editor != null)
	    	{
	    		editor.putString(STATUS_KEY, status.name());
	    		editor.commit();
	    	}
    	}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller writes its error status before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() 
    {
    	// A running or pending load is cancelled, but a loader used for saving is left alone while
    	// the status is SAVING.
    	if((status != PlaylistStatus.SAVING) && 
    	   (playlistLoader != null) && 
    	   (playlistLoader.isPending() || playlistLoader.isRunning()))
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if((playlistExpander != null) && 
    	   (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect at
    	// once instead of waiting behind the request in progress.
    	if (intent != null) 
    	{
    		final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) 
    		{
		    	cancelled = true;
    	    	if(playlistLoader != null)
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if(playlistExpander != null)
		    		playlistExpander.cancel();
		    	stopSelf();
		    }
    	}
        // The cancel intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				writeStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the sender omits the extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(path == null || "".equals(path))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
				// Cancellation is checked before the null result because a cancelled load also
				// returns null and must be reported as CANCELLED_LOADING.
				if(cancelled || 
				   (playlistLoader != null && playlistLoader.isCancelled()) ||
				   (playlistExpander != null && playlistExpander.isCancelled()))
				{
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader failed without an exception.
				if(playlist == null)
				{
					// broadcast no results
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, path);
					broadcastManager.sendBroadcast(newIntent);
					return;
				}
				if(playlist != null)
				{
					// broadcast results
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated before the broadcast, so a receiver that calls
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					newIntent.putExtra(EXTRA_FILENAME, path);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null)
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// A missing id defaults to 0, so the sender must supply all four string-array
				// resource ids.
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename and the flag set, !"".equals(null) is true, so a save is
				// attempted and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = 
						(!"".equals(fileName) && 
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				// After a cancel the expansion is skipped and only the cancel is reported.
				if(cancelled)
				{
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 
						if(playlistExpander == null)
						{
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						String[] arrayFiles 	= res.getStringArray(resIdFiles);
						String[] arrayTitles 	= res.getStringArray(resIdTitles);
						String[] arrayDescs 	= res.getStringArray(resIdDescriptions);
						String[] arrayTypes		= res.getStringArray(resIdTrackTypes);
						// The expander copies the source playlist's folder, source and both
						// playback modes, and addTracks appends the four parallel arrays.
						playlistExpander.folder = playlist.folder;
						playlistExpander.source = playlist.source;
						playlistExpander.shuffleMode = playlist.shuffleMode;
						playlistExpander.repeatMode = playlist.repeatMode;
						Playlist.PlaylistExpander pe = playlistExpander.addTracks(arrayFiles, arrayTitles, arrayDescs, arrayTypes);
						expandedPlaylist = pe.build();
					}
				}
				// A cancel can arrive while addTracks or build is running; it is checked here
				// before any success is recorded.
				if( playlistExpander != null &&
					playlistExpander.isCancelled())
				{
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}				
				if(expandedPlaylist != null)
					writeStatus(PlaylistStatus.EXPANDED);
				else 
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				AudioService.onPlaylistExpanded(playlist);
				
				if(expandedPlaylist != null)
				{
  					// broadcast results
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so a following save
					// request writes the expanded playlist.
					currentPlaylist = expandedPlaylist;
					newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
				if(saveAfterExpanding)
				{
					// The expanded result is passed in directly rather than read back from
					// currentPlaylist.
					savePlaylist(expandedPlaylist, fileName);
					return;
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				writeStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded this is null, and savePlaylist answers
				// with ERROR_SAVING and an error broadcast.
				Playlist playlist = Audio194577_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
		    	// cancelling is handled in onStartCommand()
			}
			// ignore any other instructions
		}
	}
}
