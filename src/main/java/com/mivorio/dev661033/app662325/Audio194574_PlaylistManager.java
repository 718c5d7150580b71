/*
 * Runs playlist work on an IntentService worker queue: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a file. Each
 * request passes through onHandleIntent one at a time. Each request records its progress with
 * setStatus, in both a volatile field and shared preferences, and reports its outcome as a local
 * broadcast. The loaded or expanded playlist is kept in a static field, so later requests and
 * other classes can reach it after the service instance ends. A cancel request is caught in
 * onStartCommand on the calling thread, which flags the running loader or expander; expand and
 * save both act on whatever an earlier load left as the current playlist.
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

public class Audio194574_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194574.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Intent extras
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening; it is used only when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // = 1 day

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirror of the last value given to setStatus; broadcastError and onDestroy read this field
	 * rather than preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by loading and saving, since savePlaylist replaces it, so onDestroy checks status
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty; load and
	 * expand set it, expand and save read it.
	 */
	private static Playlist currentPlaylist;

	// ------------------------------------------------------------------------
	//
	// Constructors and startup methods
	//
	// ------------------------------------------------------------------------

	public Audio194574_PlaylistManager() {
		super("Audio194574_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	// ------------------------------------------------------------------------
	//
	// Static methods
	//
	// ------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the name last committed by setStatus; if the key was never written it returns UNKNOWN,
	 * and the stored text is turned back into a constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio194574_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// ------------------------------------------------------------------------
	//
	// Lifecycle methods
	//
	// ------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
		// so handling cancel here acts at once instead of queueing behind the running request; the
		// intent is still passed on and later ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader or expander if it is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save also runs through playlistLoader, so the loader is left alone while saving, so
		// that a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	// ------------------------------------------------------------------------
	//
	// IntentService methods
	//
	// ------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0,
				// which means no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING whatever loadPlaylist produced.
					if (cancelled
					    || (this.playlistLoader != null && this.playlistLoader.isCancelled())
					    || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it with
							// getCurrentPlaylist; the status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist left by an earlier load or expand; without one it
				// fails at once with ERROR_EXPANDING.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedId = unexpanded.id;
				String saveTo;
				boolean saveAfter;
				Playlist playlist = null;
				// Each resource id falls back to 0 when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveTo = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saveAfter can be true with no
				// name; savePlaylist then reports ERROR_SAVING.
				saveAfter = (!"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else {
					if (unexpanded != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the id, title, folder, source, shuffle and repeat
							// settings from the unexpanded playlist, and the four resource arrays
							// are passed together to addTracks.
							this.playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.playlistExpander.folder = unexpanded.folder;
								this.playlistExpander.source = unexpanded.source;
								this.playlistExpander.shuffleMode = unexpanded.shuffleMode;
								this.playlistExpander.repeatMode = unexpanded.repeatMode;
								Playlist expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								playlist = expanded;
							}
						}
					}
				}
				// Checked after building because a cancel from onStartCommand can arrive while
				// addTracks runs.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, and this happens before
					// currentPlaylist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(unexpanded);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs on the same worker thread and moves the status on from
					// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, saveTo);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// ------------------------------------------------------------------------
	//
	// Private methods
	//
	// ------------------------------------------------------------------------


	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; commit writes synchronously, so a static getStatus call
		// made after this returns sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long age = now - this.playlistLoader.timestamp;
					// With maxAge 0 any age passes. With the default 86,400,000 ms, a file stamped
					// two days earlier has age 172,800,000, which is too old, so the result is
					// STALE and null; a stamp later than now gives a negative age, which is also
					// STALE.
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = this.playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException err) {
				// A missing file gets its own status and no stack trace; other I/O errors become
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a new loader built from the playlist, which replaces any loader
			// held in the shared field.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException err) {
					err.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	//
	// Broadcasting methods
	//
	// ------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		// The status comes from the field, so each caller sets the failing status before calling
		// this.
		Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(errIntent);
	}
}
