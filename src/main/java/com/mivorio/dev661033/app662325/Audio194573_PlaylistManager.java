/*
 * Runs playlist loading, expanding and saving as background jobs in an IntentService, which
 * handles one intent at a time on its worker thread. Each job moves a PlaylistStatus through
 * setStatus, which keeps the status in a field and in private SharedPreferences so the static
 * isLoading, isSaving, isExpanding and getStatus helpers can read it from any context. Results go
 * out as local broadcasts: LOADED, EXPANDED or SAVED on success, NOT_LOADED when a load yields no
 * playlist, and ERROR with the status for cancellations and other failures. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL takes effect at once in onStartCommand rather than
 * waiting in the queue.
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

public class Audio194573_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by a CANCEL in onStartCommand and read by onHandleIntent on the
	 * worker thread, hence volatile; it is never reset, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
	 * so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the job in progress so onStartCommand and onDestroy can cancel it from another thread;
	 * savePlaylist also replaces playlistLoader with a loader that writes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes; the extras use
	 * a different prefix.
	 */
	static public final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.";
	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static public final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus stores the status name in this private preferences file under the key below, and
	 * getStatus reads it back.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app662325.Audio194573.PlaylistManager";
	
	private static final String _PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives one service instance and is shared with callers of
	 * getCurrentPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any context in the app. It returns
	 * UNKNOWN when nothing was ever stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(_PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist; a LOAD intent without this extra gets the
	 * 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194573_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public Audio194573_PlaylistManager()
	{
		super("Audio194573_PlaylistManager");
	}
	
	/**
	 * CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
	 * after another, so a queued cancel would be seen only after the running job ended. The flag
	 * and the loader or expander state are set so the running job stops, then stopSelf ends the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed to IntentService for queueing; the CANCEL
		// branch of onHandleIntent just returns.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a save is not abandoned when the service is
		// destroyed; otherwise a pending or running load is cancelled, and an expansion is
		// cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reads the file through a new PlaylistLoader and builds the playlist, returning null when the
	 * load is cancelled, failed, stale, missing or unreadable. The status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; on cancel or hasFailed it stays as the caller set it. On success
	 * AudioService.onPlaylistLoaded is called before the playlist is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return playlist;
		}
		
		try
		{
			// Taken before loading, so the time spent reading does not add to the measured age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				// Reject the playlist if it is older than the allowed maximum age
				
				long age = now - playlistLoader.timestamp;
				// A max age of 0 or less disables the check. Example: with max 86400000 and a
				// timestamp 90000000 ms old, age 90000000 exceeds max, so the status is STALE and
				// null is returned; a timestamp in the future gives a negative age and is rejected
				// too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistLoader.build(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException afnf)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader built from it. The result is SAVED plus a SAVED
	 * broadcast, or ERROR_SAVING plus an ERROR broadcast when the playlist is null, the filename
	 * is null or empty, or the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savePlaylist = true;
		
		if (playlist == null || filename == null || "".equals(filename))
		{
			savePlaylist = false;
		}
		
		if (savePlaylist)
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here skips the error handling below, which every other path reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// If we've come this far we have an error. We need to update the status
		// and broadcast this fact
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action;
	 * unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoading reports true for the whole load, including the early
				// error return.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0 to skip the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  86400000L);
				
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through BROADCAST_ERROR rather than NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist == null)
					{
						// Let listeners know the playlist could not be loaded
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why no playlist came back.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				}
				
				if (playlist != null)
				{
					// If we get here we should proceed and broadcast an intent
					// telling the world we've loaded a playlist successfully
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast is sent so receivers calling getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean success = true;
				
				// Expansion works on the playlist kept by an earlier LOAD or setCurrentPlaylist;
				// without one it fails at once with ERROR_EXPANDING.
				Playlist modelPlaylist = currentPlaylist;
				if (modelPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so the error broadcasts below can name the input playlist.
				String inputPlaylistId = modelPlaylist.id;
				
				Playlist playlist = null;
				Resources resources = null;
				
				// Each of the four resource ids must name a string array; an absent extra yields
				// 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				
				// Only an empty filename blocks the save flag; a null filename still sets it, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					savePlaylist = true;
				}
				
				if (cancelled)
				{
					success = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, modelPlaylist.id);
					return;
				}
				else
				{
					if (modelPlaylist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(modelPlaylist.id, modelPlaylist.title);
							
							if (playlistExpander != null)
							{
								String[] trackFiles = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the model's folder, source, shuffle mode and repeat mode
								// so the expanded playlist keeps them.
								playlistExpander.folder = modelPlaylist.folder;
								
								playlistExpander.source = modelPlaylist.source;
								playlistExpander.shuffleMode = modelPlaylist.shuffleMode;
								playlistExpander.repeatMode = modelPlaylist.repeatMode;
								
								playlist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked before the null test so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{
					success = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				
				if (playlist == null)
				{
					success = false;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(modelPlaylist);
				
				if (playlist != null)
				{
					// Proceed and broadcast an intent telling the world we've expanded a playlist
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the model with the expanded playlist before the broadcast, so a
					// later SAVE writes the expanded one.
					currentPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the EXPANDED broadcast on the same thread, so the status then
				// moves on to SAVING and then to SAVED or ERROR_SAVING.
				if (success && savePlaylist)
				{
					savePlaylist(playlist, filename);
				}
				
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				return;
			}
		}
	}
	
	/**
	 * Updates the field, then writes the name with commit(), which writes synchronously, so a
	 * getStatus call from elsewhere right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
