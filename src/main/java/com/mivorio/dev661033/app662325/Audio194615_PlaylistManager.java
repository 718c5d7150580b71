/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action. LOAD reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds
 * a new playlist from four string-array resources through Playlist.PlaylistExpander. SAVE writes
 * the current playlist. The result lives in the static currentPlaylist, which EXPAND and SAVE
 * read, so they need an earlier load or setPlaylist. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static getStatus helpers read. A
 * CANCEL intent is acted on in onStartCommand, before it is queued.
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

public class Audio194615_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.CANCEL";

	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";

	/**
	 * Static so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ ".extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".extra.TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".extra.MAX_AGE_MILLISECS";

	/**
	 * The status is persisted under PREF_STATUS in this file so other components can read it
	 * through getStatus without a running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;

	public Audio194615_PlaylistManager() {
		super("Audio194615_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio194615_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving; only isExpanding singles it out.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the age fits.
	 * Example: with a max age of 86400000 and a file stamped two hours ago, the age is 7200000, so
	 * the playlist is built and the status becomes FRESH. A future timestamp gives a negative age,
	 * which is STALE unless the max age is 0 or less. If the loader fails without throwing, the
	 * status stays LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMs) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != this.loader) {
			try {
				// Read before load so that time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMs = now - loader.timestamp;
					if ((playlistMaxAgeMs <= 0)
							|| ((playlistAgeMs >= 0) && (playlistAgeMs <= playlistMaxAgeMs))) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; the caller stores the playlist in
						// currentPlaylist and broadcasts afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException fx) {
				// Caught before IOException because it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
	 * Replacing this.loader lets a CANCEL reach the saving loader, while onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Create new PlaylistLoader
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the persisted status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first to tell receivers which
	 * failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		// The broadcast manager is created here, before any intent is handled.
		super.onCreate();
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled, so the save can finish; an expander
		// is cancelled in every status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename check, so isLoading reports true for the whole
				// request, including an immediate failure.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long playlistMaxAgeMs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, playlistMaxAgeMs);
					// Cancellation wins even when a playlist was built, so a cancelled load never
					// replaces currentPlaylist.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if ((playlist != null)) {
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set only on success; a failed or stale load keeps the previous
								// playlist.
								currentPlaylist = playlist;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								bcIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								localBroadcastManager.sendBroadcast(bcIntent);
							}
						} else {
							// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(bcIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded playlist; if there is none, the else
				// branch reports ERROR_EXPANDING with no filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Absent ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] fileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The id and title go through the constructor; these four settings
								// are copied so the expanded playlist keeps them.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked before success, so a cancelled expansion reports CANCELLED_EXPANDING
					// even when build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Update the service
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(bcIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever playlist is current when this intent is handled, not one
				// carried in the intent.
				savePlaylist((currentPlaylist),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
