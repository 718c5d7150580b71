/*
 * Runs playlist work on the IntentService's single worker thread. onHandleIntent dispatches load,
 * expand and save intents, and each outcome is reported to in-process receivers through
 * LocalBroadcastManager. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so any ContextWrapper can query progress through the static helpers without
 * binding to the service. The last loaded or expanded playlist is kept in a static field that
 * expand and save read, so a load must succeed before those actions have anything to work on.
 * Cancel is handled in onStartCommand by flagging the running loader or expander.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app662325.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app662325.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194585_PlaylistManager extends IntentService
{
	/**
	 * Preferences file name; setStatus writes the status name into it under PREFS_STATUS, and
	 * getStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194585.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194585.PlaylistManager.";
	
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so senders must use these
	 * constants rather than building keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onStartCommand and never reset here, so for the rest of this instance's life each
	 * later load or expand is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on another thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance; handleResults sets it, and the expand and
	 * save branches read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio194585_PlaylistManager()
	{
		super("Audio194585_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check; an intent without this extra would get
	 * onHandleIntent's one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio194585_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Builds the playlist only when the load was neither cancelled nor failed and the file is
	 * young enough. A stale file gives STALE and null. A cancelled or failed load without an
	 * exception leaves the status unchanged, normally LOADING, and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
				// Example: a loader timestamp of 1,000 and now 5,000 give a delta of 4,000,
				// accepted when maxAgeMillisecs is at least 4,000; a negative delta is treated as
				// stale unless the check is skipped.
				long deltaMillisecs = timestamp - loader.timestamp;
				if (maxAgeMillisecs <= 0 || (deltaMillisecs >= 0 && deltaMillisecs <= maxAgeMillisecs))
				{
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent decides whether
				// to broadcast it or report a cancellation.
				AudioService.onPlaylistLoaded(result);
				} else
				setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) 
			{
			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) 
			{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the stored status is already saved when the caller goes on
	 * to broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String errorFilename, errorPlaylistId;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before reading the file so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the intent carries no max age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					errorFilename = filename;
					errorPlaylistId = null;
					broadcastError(errorFilename, errorPlaylistId);
				} else
				{
						Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
						// Checks the service flag, the loader and any expander left over from an
						// earlier expand; even a built playlist is reported as cancelled if any of
						// them was cancelled.
						if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
						{
							if (playlist != null)
								handleResults(BROADCAST_PLAYLIST_LOADED, playlist, filename);
							else
							{
								// Carries the status name (STALE, NOT_FOUND, ERROR_LOADING, or
								// LOADING after a silent failure) so receivers can tell why
								// nothing was loaded.
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								result.putExtra(EXTRA_STATUS, status.name());
								result.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(result);
							}
						} else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String contentId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four array ids must be supplied; a missing extra yields 0, which is not a
				// valid resource id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read unless the filename is empty; with a null filename it is
				// still read, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					// don't continue expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					errorFilename = null;
					errorPlaylistId = playlist.id;
					broadcastError(errorFilename, errorPlaylistId);
					return;
				} else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expanded playlist keeps the current playlist's id and title, and the
						// lines below carry over its folder, repeat and shuffle modes and source.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = playlist.folder;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.source = playlist.source;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled during addTracks by onStartCommand or
				// onDestroy; that case takes priority over a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					errorFilename = null;
					errorPlaylistId = contentId;
					broadcastError(errorFilename, errorPlaylistId);
				} else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					handleResults(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
					// Saving runs after the expanded broadcast and sends its own SAVED or error
					// broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					errorFilename = null;
					errorPlaylistId = contentId;
					broadcastError(errorFilename, errorPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		result.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(result);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for every send
		// in onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only loaded and expanded results are broadcast. The playlist becomes current before the
	 * broadcast, so receivers calling getCurrentPlaylist see it.
	 */
	private void handleResults(String action, Playlist playlist, String filename)
	{
		if (playlist != null)
		{
				if (BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action))
				{
					Intent result = new Intent();
					result.setAction(action);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					if (filename != null)
						result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(result);
				}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so a stored LOADING or SAVING stays
	 * until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent runs queued intents one at a time, so a cancel must act here or it would
		// wait behind the work it cancels. The super call still queues it, and onHandleIntent then
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel any running load or expansion and stop this service.
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
