/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile status field and also in private shared preferences. Other components read that
 * progress through readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or
 * expanded playlist is kept in a static field shared by all instances, and the expand and save
 * actions work on that field, so a load or setLoadedPlaylist has to happen first. Cancel intents
 * are acted on in onStartCommand on the main thread, which sets flags that the worker checks.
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

public class Audio194642_PlaylistManager extends IntentService {
	/**
	 * Extra keys carried on request intents; FILENAME, PLAYLIST_ID and STATUS are reused as keys
	 * in the outgoing broadcasts too.
	 */
	private static final String FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	/**
	 * Action names matched in onHandleIntent and onStartCommand; CANCEL does its work only in
	 * onStartCommand.
	 */
	public static final String LOAD_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.action.SAVE";
	private static final String CANCEL_EXPANDING_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them; the error and not-loaded broadcasts also carry the STATUS name.
	 */
	public static final String PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ERROR = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.broadcast.ERROR";
	/**
	 * Preferences file and key that hold the last status name, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PRIVATE_PREF_KEY = "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * These volatile fields are written on the worker thread and also read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance, since IntentService stops itself when
	 * its queue empties; later expand and save requests depend on this value.
	 */
	private static Playlist loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio194642_PlaylistManager()
	{
		super("Audio194642_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
		// loads the file however old it is.
		Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio194642_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Builds a playlist only when the file loads and is fresh enough; it returns null on cancel,
	 * failure, staleness or a missing file, and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the measured age does not include the time spent
				// loading.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load leaves status at LOADING, as set by the caller, and
				// returns null.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{				
				}
				else
				{
					long ageMillisecs = now - playlistLoader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is STALE and nothing is built; a negative age, meaning a
					// timestamp in the future, also counts as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistLoader.build(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PRIVATE_PREF_KEY, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(PREF_STATUS_KEY))
			{
				String statusName = sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return playlistStatus;
	}

	/**
	 * This prefix is shared by the action and broadcast names but not by the extra keys, which
	 * lack the Audio194642 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app662325.Audio194642.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename and then broadcasts PLAYLIST_SAVED; a null playlist, a null
	 * or empty filename, or an IOException sets ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PRIVATE_PREF_KEY, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name so receivers can tell which step failed;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		// EXPANDING counts as loading here and as saving in isSaving, so an expansion in progress
		// makes both return true.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// On teardown a running or pending loader is marked cancelled unless status is SAVING,
		// which lets a save finish; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before any checks so that isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
					
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra defaults to 24 hours (86,400,000 ms); createLoadIntent passes 0,
				// which disables the limit.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation outranks the load result: even a built playlist is dropped, and
					// CANCELLED_LOADING is broadcast as an error.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{	
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers that call getLoadedPlaylist see the new one.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME, filename);
								broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Here STATUS holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader reported a failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS, status.name());
							broadcastIntent.putExtra(FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
					
				// Expansion uses the playlist kept from an earlier load or setLoadedPlaylist;
				// without one it fails at once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// Four string-array resource ids give the track urls, titles, descriptions and
					// types; a missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename still passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
						
					// A cancel that arrived before this point ends the request without reading any
					// resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] itemUrls = resources.getStringArray(filesResId);
								String[] itemTitles = resources.getStringArray(titlesResId);
								String[] itemDescriptions = resources.getStringArray(descriptionsResId);
								String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Folder, source, shuffle and repeat settings carry over from the
								// loaded playlist to the expanded one.
								playlistExpander.folder = playlist.folder;
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								
								expandedPlaylist = playlistExpander.addTracks(itemUrls, itemTitles, itemDescriptions, itemTrackTypes).build();
							}
						}
					}
							
					// The expander can be cancelled from onStartCommand or onDestroy while
					// addTracks runs, and that outcome overrides a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{	
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);	
							
							// AudioService receives the playlist read from loadedPlaylist at the
							// start of this request; the expanded copy is stored and broadcast
							// below.
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
								
							// The save runs in this same worker call, after the expanded
							// broadcast, so status goes EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING.
							if (save)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever playlist the static field holds; if it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (CANCEL_EXPANDING_PLAYLIST.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start request, before super queues the intent, so a
		// cancel takes effect while an earlier request is still running on the worker.
		if (intent != null)
		{
            String action = intent.getAction();

            if (CANCEL_EXPANDING_PLAYLIST.equals(action))
            {
            	// The cancelled flag will be checked in onHandleIntent
            	cancelled = true;
            	
            	if (playlistLoader != null)
            	{
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
                if (playlistExpander != null)
                {
                	playlistExpander.cancel();
                }
                
                // The intent still goes to super below, so it is queued and then ignored by
                // onHandleIntent.
                stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
