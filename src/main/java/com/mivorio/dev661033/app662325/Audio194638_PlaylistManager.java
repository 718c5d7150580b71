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
 * IntentService runs each LOAD, EXPAND and SAVE intent one at a time on a worker thread; CANCEL is
 * acted on in onStartCommand on the main thread, so it can interrupt the work in progress.
 */
public class Audio194638_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the loaded or expanded playlist outlives this service instance; it is replaced
	 * only after a load or expand succeeds without being cancelled.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * The in-memory status is also written to shared preferences by setStatus, so other components
	 * can read it through readStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/* TODO: The following instance vars could cause synchronization problems because both the
	 * Audio194638PlaylistManager service thread and UI thread in the main application can access these.
	 * Be careful that they aren't both accessing them at the same time. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio194638_PlaylistManager()
	{
		super("Audio194638_PlaylistManager");
	}

	public static String getPreferencesName()
	{
		return "com.mivorio.dev661033.app662325.Audio194638.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Load intents built here skip the age check, whereas an intent without this extra falls
		// back to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 disables the max age check

		return intent;
	}

	/**
	 * Every status change is committed to preferences at once, so readStatus in another component
	 * sees it right away; status names must stay valid PlaylistStatus constants.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences pref = getSharedPreferences(this.getPreferencesName(), MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
			// example after a constant is renamed.
			retVal = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	/**
	 * Determines whether a playlist is currently being expanded, according to the stored status.
	 *
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and isSaving also counts it as saving, because an expand may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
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

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the loader while it is saving the playlist, so that only part of the
		// playlist doesn't get written.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				// Loader cancellation is only a state change; the running load has to notice the
				// CANCELLED state itself.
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit (86400000 ms); 0 or less disables the
				// check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation can come from the flag or from either worker, so all three are
					// checked before reporting a result.
					if (!cancelled &&
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// If a playlist was loaded, then we send back the ID of the playlist
						// that was loaded.
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast message so anything listening knows we have loaded
								// the playlist.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The playlist wasn't loaded. Report the status and the filename that
							// the playlist was loading from.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here was set by loadPlaylist, for example NOT_FOUND,
							// STALE or ERROR_LOADING, which tells listeners why the load failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// If cancelled, send error message and the filename that the playlist is
						// loading from so anything listening can ignore messages that are not for
						// them.
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is reported as a load error without trying to open
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Send error message and the filename that the playlist is loading from so
					// anything listening can ignore messages that are not for them.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist using the supplied resources
				Playlist playlistToExpand = currentPlaylist;
				// Expanding needs an earlier successful load or expand to have set
				// currentPlaylist.
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String currentPlaylistID = playlistToExpand.id;
				// A missing resource id defaults to 0, and getStringArray would then throw
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, but savePlaylist later rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// If cancelled, send error message and the ID of the playlist that is being
					// expanded so anything listening can decide whether to ignore the error.
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else
				{
					Resources resources = getResources();

					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

						if (playlistExpander != null)
						{
							// Load the items to add to the playlist from resources.
							String[] defaultFiles = resources.getStringArray(filesResId);
							String[] defaultTitles = resources.getStringArray(titlesResId);
							String[] defaultDescriptions = resources.getStringArray(descriptionsResId);
							String[] defaultTrackTypes = resources.getStringArray(trackTypesResId);

							// Expand the playlist using the supplied resources.
							playlistExpander.folder = playlistToExpand.folder;
							playlistExpander.repeatMode = playlistToExpand.repeatMode;
							playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
							playlistExpander.source = playlistToExpand.source;

							// Build the expanded playlist.
							playlist = playlistExpander.addTracks(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
						}
					}
				}

				// Cancellation is checked after the expand returns, because cancel() may have been
				// called on the main thread while it was running.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// If cancelled, send error message and the ID of the playlist that is being
					// expanded so anything listening can decide whether to ignore the error.
					broadcastError(null, currentPlaylistID);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The playlist passed here is the one before expansion; currentPlaylist is
					// only replaced by the expanded one further down.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Send error message and the ID of the playlist that is being expanded so
					// anything listening can decide whether to ignore the error.
					broadcastError(null, currentPlaylistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may still be running, which is
				// why the fields it touches are volatile.
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// stopSelf triggers onDestroy, which cancels the loader again unless it is saving.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist retVal = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// open reads the timestamp first, so a stale file is rejected before its items are
				// loaded.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisec > 0)
					{
						// A negative age means the saved timestamp is later than now, which is
						// also treated as stale.
						if (age < 0 || age > maxAgeMillisec)
						{
							setStatus(PlaylistStatus.STALE);
							// Returns null with status STALE, which the caller reports as
							// PLAYLIST_NOT_LOADED.
							return retVal;
						}
					}

					retVal = playlistLoader.build(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(retVal);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Storing the saver in playlistLoader lets onDestroy see it; while the status is
			// SAVING, onDestroy leaves it running so the file is not written only in part.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					success = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent along so listeners can tell which operation failed and how.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
