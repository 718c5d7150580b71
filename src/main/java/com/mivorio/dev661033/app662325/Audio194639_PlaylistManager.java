/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the work by action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a longer playlist
 * from four string-array resources with a PlaylistExpander, and SAVE writes the current playlist.
 * The static currentPlaylist carries one request's result into the next, so EXPAND and SAVE rely
 * on an earlier LOAD or setCurrentPlaylist. Each status change is also written to private
 * SharedPreferences, where readStatus and the is* helpers read it. CANCEL is handled early in
 * onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev661033.app662325.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app662325.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194639_PlaylistManager extends IntentService {

	/**
	 * Shared by every action and broadcast name below, and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194639.PlaylistManager.";

	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L;

	/**
	 * Static so the last result outlives this service instance, which an IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND requests handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a reference to a
	 * running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio194639_PlaylistManager() {
		super(Audio194639_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is left alone so a write in progress is not cut short; any other
		// running or pending loader is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && (this.store.isRunning() || this.store.isPending())) {
			this.store.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent puts 0 here, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS_DEFAULT);
				Playlist playlist = null;
				// A null name sends an error without a filename extra, because broadcastError
				// skips null values; an empty name is sent as is.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after the load and wins even if a playlist was
					// built.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Success, broadcast message
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getCurrentPlaylist sees the
							// new list; the status stays as FRESH from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that the playlist could not be loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetPlaylistId = intent.getStringExtra(EXTRA_FILENAME);
					// An empty target disables the save; a null target passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(targetPlaylistId) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Seeded with the source id and title; the settings copied below keep
							// the source's shuffle, repeat, folder and origin.
							this.expander = new PlaylistExpander(sourcePlaylist.id,  sourcePlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.shuffleMode = sourcePlaylist.shuffleMode;
								this.expander.folder = sourcePlaylist.folder;
								this.expander.repeatMode = sourcePlaylist.repeatMode;
								this.expander.source = sourcePlaylist.source;
								// The four arrays are handed over together as parallel columns of
								// track data.
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((this.expander != null) && this.expander.isCancelled()) {
						// Report Cancelled error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
						// Success, broadcast message
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the source playlist, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						// Save playlist, if requested
						if (saveAfterExpanding) {
							// Moves the status on from EXPANDED to SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, targetPlaylistId);
						}
					} else {
						// Report error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or name ends in
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Request has already been handled so a task may be running
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so CANCEL takes effect at once instead
		// of queuing behind the running job; it is still passed to super and reaches
		// onHandleIntent as a no-op.
		final String action = (intent == null) ? null : intent.getAction();
		if (intent != null && ACTION_CANCEL.equals(action)) {
			this.cancelled = true;
			if (this.store != null) {
				this.store.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels whatever loader or expander is still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio194639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 means the file is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		this.store = new PlaylistLoader();
		if (this.store != null) {
			try {
				final long startTime = System.currentTimeMillis();
				this.store.load(this, fileName);
				if (!(this.store.isCancelled() || this.store.hasFailed())) {
					// Age is measured from the load's start: with maxAge 86,400,000 and a file
					// saved one hour earlier, age is 3,600,000 and the playlist is FRESH; a
					// negative age, from a timestamp later than the start, counts as STALE unless
					// maxAge is 0 or less.
					final long age = startTime - this.store.timestamp;
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						playlist = this.store.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, null name or empty name skips the save and falls through to
		// ERROR_SAVING below.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces store, so onDestroy and CANCEL now see this saving loader.
			this.store = new PlaylistLoader(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(broadcastIntent);

				// Returns so the error report at the end runs only when the save was skipped or
				// threw.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences name must match readStatus; commit writes synchronously, so a reader
		// sees the new status as soon as this returns.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194639.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String sourcePlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this extra carries the reason for the failure.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (sourcePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194639.PlaylistManager", Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if ((preferences != null) && preferences.contains(STATUS_KEY)) {
			final String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
