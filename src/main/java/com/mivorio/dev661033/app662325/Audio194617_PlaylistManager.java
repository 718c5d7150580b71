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

public class Audio194617_PlaylistManager extends IntentService
{
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio194617_PlaylistManager()
	{
		super("Audio194617_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the caller still has to start it.
	 */
	static Intent createLoadIntent(final Context context, String m3uFilename)
	{
		final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.LOAD", null, context, Audio194617_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", m3uFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an old file is always
		// used; an intent without this extra gets a default of one day instead.
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or I/O error, with the reason left in
	 * status; on a cancelled or failed load status stays as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String m3uFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// Taken before load() runs, so the age below is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				
				loader.load(this, m3uFilename);
				
				if(loader.isCancelled() || loader.hasFailed())
				{
					// loading was cancelled
					return playlist;
				}
				// Age of the loaded data against its timestamp.
				long d = now - loader.timestamp;

				// With maxAgeMillis 86,400,000 and d 90,000,000 the file is stale; a negative d
				// (timestamp in the future) is also treated as stale.
				if(maxAgeMillis > 0 && (d < 0 || d > maxAgeMillis)) // existing file is too stale to use
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null; // a stale file is not used
				}
				else
				{
					// parse it
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);

					// Notify AudioService that a new playlist has been loaded
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Read the status of the most recent operation.  Useful for checking whether the playlist
	 * is currently loading, expanding, etc.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		// Falls back to UNKNOWN when no status has been written yet.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is the action prefix without its trailing dot, the same name
		// setStatus writes to; a stored value that is not a PlaylistStatus name makes valueOf
		// throw.
		SharedPreferences prefs = cw.getSharedPreferences(
										getActionPrefix().substring(0, getActionPrefix().length()-1),
										Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS"))
		{
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Save the playlist to the given file and broadcast the result
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// A saving loader is left running by onDestroy because status is SAVING while it
			// works.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;

			try 
			{
				loader.save(this, filename);

	 			 setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch(final IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}

		// Only reached when the save did not return early after success.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
										getActionPrefix().substring(0, getActionPrefix().length()-1),
										Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status field, so callers set the failure status before
	 * calling this; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the field, so it works from any ContextWrapper in the app.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set up before any intent reaches onHandleIntent; every broadcast here goes through it
		// and stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a load that is still running
		if(status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
				
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		if(intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so observers see LOADING even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String m3uFilename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if(m3uFilename != null && !"".equals(m3uFilename))
				{
					playlist = loadPlaylist(m3uFilename, maxAgeMillis);

					// Cancellation can come from the flag set in onStartCommand or from the loader
					// or expander state, and it wins over any playlist that was returned.
					if(cancelled ||
					   (loader != null && loader.isCancelled()) ||
					   (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(m3uFilename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
			    		{
							// Broadcast that the playlist loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load, before
							// the broadcast is sent, so receivers can read it right away.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", m3uFilename);
							broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that the playlist did not load
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the reason left by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", m3uFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(m3uFilename, null);
				}
			}
			else if("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist set by the last successful load or expand;
				// with none, it ends in ERROR_EXPANDING with no id.
				playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					String playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, since they are read
					// with getStringArray below.
					int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty check here, and savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					Playlist resultPlaylist = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The new playlist keeps the current one's id, title, folder, source,
							// shuffle and repeat modes and gains the tracks from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A null expander means expansion never started, so a null result then reports
					// ERROR_EXPANDING, not cancellation.
					if(expander == null || !expander.isCancelled())
					{
						if(resultPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify AudioService that the playlist has been expanded
							AudioService.onPlaylistExpanded(playlist);
							
							if(resultPlaylist != null)
				    		{
								// Broadcast that the playlist expanded
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful expansion replaces the current playlist, and
								// it does so before the broadcast and the optional save, so the
								// save writes the expanded playlist.
								setCurrentPlaylist(resultPlaylist);
								broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if(save)
							{
								savePlaylist(resultPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.SAVE".equals(action))
			{
				// Set here as well as inside savePlaylist, so observers see SAVING even when the
				// inputs are rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));
			}
			else if("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// Handled before super.onStartCommand queues the intent, because queued intents wait
			// behind the running job; the queued CANCEL itself does nothing in onHandleIntent.
			if ("com.mivorio.dev661033.app662325.Audio194617.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag is checked by onHandleIntent after a load and before an expansion
				// starts.
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	///////////////////////////////////////////////////////////
	/// Attributes
	
	/**
	 * Keeps track of the current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced for each load or save; the main thread writes its state to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by CANCEL and read by the worker thread.
	 */
	private volatile boolean cancelled;
}
