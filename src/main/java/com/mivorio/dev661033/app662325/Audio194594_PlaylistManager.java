/*
 * Runs playlist load, expand and save requests on IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Callers build intents
 * (createLoadIntent for loads) and start the service, and onHandleIntent dispatches on the action.
 * The shared static currentPlaylist is set by a successful load or expand, and expand and save
 * read it. Every phase change goes through setStatus, which updates the volatile field and
 * persists the name in shared preferences, so the static status queries see it from any component.
 * Cancel intents are acted on in onStartCommand on the main thread, before the worker reaches
 * them.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists. These services run in background threads.
 */
public class Audio194594_PlaylistManager extends IntentService {

	/**
	 * Source of getActionPrefix; each ACTION_ and BROADCAST_ string below starts with this value
	 * followed by a dot.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager";
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager";
	/**
	 * Key holding the PlaylistStatus name; until the first setStatus call it is absent, and
	 * getStatus then reports UNKNOWN.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194594.PlaylistManager.broadcast.ERROR";

	/**
	 * The extras use a shorter prefix than the actions and broadcasts, so they do not start with
	 * getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag these for cancellation
	 * while onHandleIntent runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so every later load or
	 * expand handled by the same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance; other classes read and replace it through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio194594_PlaylistManager() {
		super(Audio194594_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio194594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the built playlist, or null on cancel, failure, a stale or missing file, or an I/O
	 * error; each case except cancel and failure records its own status for the caller to forward.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// loader.state might be set to CANCELLED from onDestroy if
				// service has been killed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Status is left at LOADING here; the caller decides whether this counts as a
					// cancellation.
					return playlist;
				}

				// Example: maxAgeMillis 86400000 and a timestamp two days old give age 172800000,
				// which exceeds the limit, so STALE; a timestamp in the future gives a negative
				// age and is also stale.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller replaces currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any component without a running
	 * service; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				String statusString = sp.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success saves and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename, or
	 * an IOException all end in ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field makes it visible to onDestroy, which does not mark
			// it cancelled while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error path below, which every other route reaches.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step broadcasts or
	 * another component calls getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is in progress; pending or running loads
		// and expands are.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId;
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted before the filename is checked, so a missing filename still
			// passes through LOADING before ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Rechecked after loading because a cancel intent can arrive on the main
					// thread while the load runs.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before broadcasting, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist that was not cancelled carries the status
							// loadPlaylist left, for example STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {

						// Cancellation overrides any status loadPlaylist set and is reported as an
						// error broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlistId = null;
				// Expansion works on whatever the last load or expand stored; with none it fails
				// with ERROR_EXPANDING and no playlist ID.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource ID defaults to 0 when its extra is missing; the four arrays
					// are passed together to addTracks.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save even when the flag is set.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel already received stops here before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the source, folder,
								// shuffle and repeat modes of the one it replaces.
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.folder = playlist.folder;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander
										.addTracks(files, titles,
												descriptions, types).build();
							}
						}
					}

					// A cancel during addTracks or build takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist as it was before expansion, while
						// currentPlaylist and the broadcast use the expanded one.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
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
				// Set here as well as inside savePlaylist, so SAVING is recorded even when
				// savePlaylist rejects the input at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancellation checks on the
				// loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
