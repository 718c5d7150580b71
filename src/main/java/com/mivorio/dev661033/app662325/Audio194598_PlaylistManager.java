/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, and reports each
 * outcome through local broadcasts and a PlaylistStatus saved in private SharedPreferences.
 * onHandleIntent dispatches on the intent action: load goes through loadPlaylist, expand builds a
 * new playlist from currentPlaylist plus four string-array resources, and save goes through
 * savePlaylist. The static currentPlaylist is shared by these actions; a successful load or expand
 * replaces it, and expand and save read it, so they need an earlier load or setCurrentPlaylist. A
 * cancel intent is acted on in onStartCommand, before it is queued, by setting cancelled and
 * cancelling any live loader or expander. Static helpers read the saved status so other components
 * can check progress.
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

public class Audio194598_PlaylistManager
		extends IntentService
{
	public Audio194598_PlaylistManager()
	{
		super("Audio194598_PlaylistManager");
	}		
	
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Read only by load; when the extra is absent the load path falls back to one day, and zero
	 * turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194598.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; it is checked before a load or expand result is reported.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Passing 0 as the max age skips the staleness check, unlike an intent without the extra,
	 * which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194598_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // No age limit
		
		return intent;
	}
	
	/**
	 * Returns null and leaves status unchanged when the loader reports cancelled or failed, so it
	 * stays LOADING from the caller; returns null with STALE, NOT_FOUND or ERROR_LOADING for the
	 * other failures; on success it sets FRESH and tells AudioService before returning the built
	 * playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		this.playlistIo = new Playlist.PlaylistLoader();
		
		if (this.playlistIo != null)
		{
			try
			{
				// Taken before load so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				this.playlistIo.load(this, filename);
				if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed()) // Failed or cancelled?
				{
					return playlist;
				}
				
				// check for staleness
				final long age = now - this.playlistIo.timestamp;
				// Example: with a max of 86400000 and a timestamp 90000000 ms before now, age
				// 90000000 exceeds the limit and the playlist is STALE; a negative age, meaning a
				// timestamp in the future, is stale as well.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					// The loaded playlist is too old. Need to renew it
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = this.playlistIo.build(this);
				setStatus(PlaylistStatus.FRESH); // OK
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex2)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				ex2.printStackTrace();
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			ret = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast, the same end as an IOException during save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null)
			{
				return;
			}
			try
			{
				playlistIo.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast success
				final Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);

				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in any component of the app
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
			     editor.putString(PREF_STATUS, s.name());
			
			     // Commit the edits!
			     editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading too, so this is true for both phases.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus level = readStatus(context);
		return (level == PlaylistStatus.LOADING || level == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus level = readStatus(context);
		return (level == PlaylistStatus.SAVING || level == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate runs before any intent is
		// delivered.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING so that a save in progress is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistIo != null)
		{
			if (playlistIo.isPending() || playlistIo.isRunning())
			{
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && ! "".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Report the result unless cancelled
					if (! cancelled)
					{
						// A result is reported only if none of the service flag, the loader, or an
						// expander from an earlier expand is cancelled; otherwise control falls
						// through to CANCELLED_LOADING.
						if (playlistIo == null || ! playlistIo.isCancelled())
						{
							if (this.expander == null || ! this.expander.isCancelled())
							{
								if (playlist != null)
								{
									if (playlist != null)
									{
										// Broadcast success
										final Intent result = new Intent();
										result.setAction(BROADCAST_PLAYLIST_LOADED);
										result.addCategory(Intent.CATEGORY_DEFAULT);
										// currentPlaylist is replaced only on a successful load.
										currentPlaylist = playlist;
										result.putExtra(EXTRA_FILENAME, filename);
										result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										broadcastManager.sendBroadcast(result);
									}

									return;
								}
								// Broadcast failure
								final Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The status here explains the failure, for example STALE,
								// NOT_FOUND, ERROR_LOADING, or LOADING when the loader itself
								// failed.
								result.putExtra(EXTRA_STATUS, status.name());
								result.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(result);

								return;
							}
						}
					}
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				// Error loading
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					final String playlistId = (originalPlaylist != null) ?
							originalPlaylist.id :
							null;
							
					// Missing extras give id 0, so callers must supply all four array resource
					// ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes the first test true, so saving then depends only on
					// the flag, and savePlaylist turns the null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{					
							this.expander = new Playlist.PlaylistExpander(originalPlaylist.id,
									originalPlaylist.title);
							if (this.expander != null)
							{
								final String[] filesList = resources.getStringArray(filesResId);
								final String[] titlesList = resources.getStringArray(titlesResId);
								final String[] descriptionsList = resources.getStringArray(descriptionsResId);
								final String[] trackTypesList = resources.getStringArray(trackTypesResId);

								// Copies the original's folder, source and play modes into the
								// expander, so the expanded playlist keeps them.
								this.expander.folder = originalPlaylist.folder;
								this.expander.source = originalPlaylist.source;
								this.expander.shuffleMode = originalPlaylist.shuffleMode;
								this.expander.repeatMode = originalPlaylist.repeatMode;

								expandedPlaylist = this.expander.addTracks(filesList, titlesList, descriptionsList,
										trackTypesList).build();
							}
						}
					}

					// Report the result unless cancelled
					if (this.expander == null || ! this.expander.isCancelled())
					{
						// expandedPlaylist stays null when getResources returned null, which ends
						// in ERROR_EXPANDING.
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the original playlist, before currentPlaylist is
							// swapped for the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							// Broadcast success
							if (expandedPlaylist != null)
							{
								final Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
							
							// Runs after the expanded broadcast, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							// Expanding error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylist.id);
						}
					}
					else
					{
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Reached when there is no current playlist to expand.
				broadcastError(null, null);
				return;
			}
			
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the worker.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			if (ACTION_CANCEL.equals(action))
			{
				// The real cancel work already happened in onStartCommand; the queued copy does
				// nothing.
				return;
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still inside a load or
	 * expand; the cancel intent is still passed to super and queued afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if  (action != null && ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistIo != null)
				{
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
