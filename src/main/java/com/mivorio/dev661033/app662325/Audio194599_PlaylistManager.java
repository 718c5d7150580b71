/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist, EXPAND appends tracks from string-array
 * resources to the static currentPlaylist and can then save it, and SAVE writes currentPlaylist to
 * a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll progress through the static getStatus helpers. A CANCEL intent is
 * handled in onStartCommand, which flags the active loader or expander and stops the service.
 * EXPAND and SAVE need currentPlaylist set first, by a LOAD or setCurrentPlaylist.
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

public class Audio194599_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the persisted status; volatile because onStartCommand and onDestroy read it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and cleared nowhere here, so once set, later LOAD and EXPAND
	 * requests to this instance also report cancellation.
	 */
	private volatile boolean cancelled;		
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile so a cancel on the main thread reaches whichever loader or expander the worker
	 * thread created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio194599_PlaylistManager()
	{
		super("Audio194599_PlaylistManager");		
	}

	/**
	 * A max age of 0 turns off the staleness check, which loadPlaylist applies only when maxAge >
	 * 0; without this extra onHandleIntent would use 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{		
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.LOAD", null, context, Audio194599_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
		
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error. Example:
	 * with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge, so
	 * status becomes STALE and nothing is built.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// Sampled before the file is read, so age runs from the start of this load.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename); // read the file
				if (loader.isCancelled() || loader.hasFailed())
				{				
					// Status stays LOADING here; onHandleIntent sees the cancelled or failed
					// loader and decides what to report.
					return result;
				}
				long age = (currentTime - loader.timestamp);
				// A negative age, meaning a timestamp later than now, also counts as stale.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = loader.build(this); // parse it into a Playlist object
					setStatus(PlaylistStatus.FRESH);							
					
					// AudioService is told before currentPlaylist is replaced and before
					// PLAYLIST_LOADED is broadcast, both of which happen in loadAndExpandHappened.
					AudioService.onPlaylistLoaded(result);						
				}
				return result;
			}
			catch (FileNotFoundException e2)
			{						
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only from the two catch blocks; every successful path has already returned.
			setStatus(newStatus);
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status, so any context can check progress without a reference to the
	 * service; only setStatus writes the key, always with an enum name, so valueOf gets a known
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;				
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager", 0); // 0 means 'private'			
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Replaces the loader field with a saving loader, so a later cancel targets the save rather
	 * than any earlier load.
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename)
	{
		if ((playlist == null) || (saveToFilename == null) || ("".equals(saveToFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
				
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, saveToFilename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast PLAYLIST_SAVED
			Intent intent = new Intent();
			intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", saveToFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		}

	}
	
	/**
	 * commit writes synchronously, so the status is stored before the broadcast that usually
	 * follows and getStatus readers see it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{		
		this.status = newStatus;			
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager", 0); // 0 means 'private'
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString("STATUS", newStatus.name());
				prefs.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever setStatus stored just before, which is how receivers learn
	 * why the operation failed.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix().concat("broadcast.ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this instance; onCreate runs before any onHandleIntent call, so it
		// is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy()
	{
		// cancel any loading or saving.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		// Loading a playlist
		if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the intent has no max-age
			// extra.
			final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;						
			}
			
			Playlist result = loadPlaylist(filename, maxAge);
			
			// if we've been told to stop, report the cancellation instead of the result
			if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
			{
				if (result != null)
				{
					loadAndExpandHappened(filename, result);
				}
				else
				{
					// broadcast message that Playlist was not loaded
					Intent messageIntent = new Intent();
					messageIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
					messageIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(messageIntent);	
				}
			}
			else
			{
				// Reached when the service flag, the loader or an expander from an earlier intent
				// reports cancellation.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);	
			}
		}						
		// Expanding a loaded playlist
		else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String oldPlaylistID = null;
			String saveToFilename = null;
			boolean saveAfterExpanding = false;
			Playlist result = null;
			if (currentPlaylist != null)
			{
				oldPlaylistID = currentPlaylist.id;
				// The resource IDs default to 0, so a caller must supply all four arrays for
				// getStringArray to find them.
				final int filesResID = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				saveToFilename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = (!"".equals(saveToFilename) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// Checked once before expanding; a cancel that arrives during addTracks is caught
				// afterwards through expander.isCancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);		
					return;
				}
				else if (currentPlaylist != null)
				{					
					if (getResources() != null)
					{					
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							String[] fileNames = getResources().getStringArray(filesResID);
							String[] trackNames = getResources().getStringArray(titlesResID);
							String[] descriptions = getResources().getStringArray(descriptionsResID);
							String[] trackTypes = getResources().getStringArray(trackTypesResID);
							expander.folder = currentPlaylist.folder;
							expander.source = currentPlaylist.source;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							result = expander.addTracks(fileNames, trackNames, descriptions, trackTypes).build();
						}
					}
				}
				// expander may be left over from an earlier EXPAND if this pass did not create
				// one.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);					
				}
				else if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist is replaced with result only below.
					AudioService.onPlaylistExpanded(currentPlaylist);						
					
					if (result != null)
					{
						// broadcast PLAYLIST_EXPANDED
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						messageIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(messageIntent);						
					}
					// The expanded result is saved, which moves status from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						// save result playlist to save AFTER expanding
						savePlaylist(result, saveToFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);					
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);					
			}
		}
		// Saving the newly update playlist
		else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again; a null currentPlaylist or missing filename ends in
			// ERROR_SAVING with an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));						
		}
	}

	/**
	 * Updates currentPlaylist before broadcasting, so a receiver calling getCurrentPlaylist
	 * already gets the newly loaded playlist.
	 */
	private void loadAndExpandHappened(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);	
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{					
		// Handled here on the main thread instead of in onHandleIntent, so the cancel takes effect
		// while earlier work is still running rather than waiting in the queue behind it.
		if ((intent != null) && "com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	};	
}
