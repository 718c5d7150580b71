/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * PlaylistLoader and checks its age, EXPAND adds tracks from string-array resources to the shared
 * playlist through PlaylistExpander, and SAVE writes the shared playlist to a file. Each stage
 * records its PlaylistStatus in private SharedPreferences, so the static helpers can report
 * progress from any context, and each stage ends with a local broadcast. The playlist passes
 * between stages through the static sharedPlaylist field, and broadcasts carry only its id and
 * file name. CANCEL is caught on the main thread in onStartCommand so it can stop work already
 * running.
 */
package com.mivorio.dev661033.app662325;

import static com.mivorio.dev661033.app662325.PlaylistStatus.*;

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

/**
 * IntentService runs queued intents one at a time on a single worker thread, so LOAD, EXPAND and
 * SAVE never overlap within one instance.
 */
public class Audio194629_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast prefixes hold the same text, so actions and broadcasts stay
	 * distinct only through the ".action." and ".broadcast." segments added below.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194629.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app662325.Audio194629.PlaylistManager";
	/**
	 * This preference file holds only the name of the last status, under STATUS_PREF.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194629.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	public static final String LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; 
	public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
		
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED"; 
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED"; 
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * cancel work in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND
	 * intents handled by the same instance are also treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives a single intent; LOAD and EXPAND replace it on success,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio194629_PlaylistManager() {
		super("Audio194629_PlaylistManager");
	}
		
	/**
	 * The max age of 0 makes loadPlaylist skip the age check.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(LOAD, null, context, Audio194629_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a built playlist only when the loader was neither cancelled nor failed and the file
	 * is young enough. Every other path returns null, and a cancelled or failed load leaves status
	 * as the caller set it, which in the LOAD path is LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A max age of 0 or less disables the check. With the one-day default, a
					// timestamp 90,000,000 ms old exceeds 86,400,000, so status becomes STALE and
					// null is returned. A negative age, from a timestamp later than now, is also
					// treated as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.build(this);
						setStatus(FRESH);
						// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			}catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}		
		return playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This loader replaces the field, and onDestroy does not cancel a loader while status
			// is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(SAVED);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so
	 * readStatus already sees the new value by the time any broadcast goes out.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets callers read progress with only a context; a missing key gives UNKNOWN. valueOf throws
	 * IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			final String statusName = prefs.getString(STATUS_PREF, UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so callers run setStatus first for it to name the
		// failure.
		intent.putExtra(STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only while an EXPAND is in progress, as last stored by setStatus.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * True while a LOAD or EXPAND is in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == LOADING || status == EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	/**
	 * True while a SAVE or EXPAND is in progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == SAVING || status == EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	/**
	 * Adds the trailing dot so callers can test whether an action string starts with it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so only receivers registered
		// with LocalBroadcastManager in this app get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so it is the only place a CANCEL can
	 * reach a LOAD or EXPAND already running on the worker thread. The CANCEL intent still goes to
	 * super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each branch first sets an in-progress status, so the static helpers report it while the work
	 * runs.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load.
			if (LOAD.equals(action)) {
				setStatus(LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// Without the extra, the limit defaults to one day: 1000 × 60 × 60 × 24 =
				// 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation takes priority over the result: even a built playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Report success.
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep a reference to the new playlist; only its id goes in the intent.
								sharedPlaylist = playlist;
								loadedIntent.putExtra(FILENAME, fileName);
								loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Report not loaded.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded, using whatever status
							// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(STATUS, status.name());
							notLoadedIntent.putExtra(FILENAME, fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			// Expand.	
			} else if (EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// EXPAND works on whatever the last LOAD or EXPAND left here; with none, it fails
				// at once with ERROR_EXPANDING.
				final Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;

					// A missing id reads as 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must supply
					// all four ids.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(FILENAME);
					// Do we need to save the expanded playlist when expansion is complete?
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(playlist.id, playlist.title);

								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the original's shuffle mode,
									// folder, repeat mode and source.
									expander.shuffleMode = playlist.shuffleMode;
									expander.folder = playlist.folder;
									expander.repeatMode = playlist.repeatMode;
									expander.source = playlist.source;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}
					
					// Checked after building, so a cancel that arrives during addTracks still
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								// Report success.
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep a reference to the new playlist; only its id goes in the intent.
								sharedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Saving follows the broadcast, so status moves from EXPANDED through
							// SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			// Save.	
			} else if (SAVE.equals(action)) {
				// SAVE writes whatever sharedPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String fileName = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, fileName);
			// Cancel.
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The loader is cancelled only while it is pending or running and no save is under way, so a
	 * save in progress can finish. The expander is cancelled under the same pending-or-running
	 * test.
	 */
	@Override
	public void onDestroy() {
		if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
