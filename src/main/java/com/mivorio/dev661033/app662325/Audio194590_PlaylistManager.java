/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. onHandleIntent dispatches
 * by action. Load reads a saved playlist through a PlaylistLoader and checks its age. Expand
 * builds a larger playlist from string-array resources with a PlaylistExpander. Save writes the
 * current playlist back to a file. The latest loaded or expanded playlist sits in a static field
 * shared through the static accessors, and every stage change is written to shared preferences so
 * the static status queries can read it from any context.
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

public class Audio194590_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names take their prefix from getPrefix(), while the extras use a
	 * separate fixed prefix, so a receiver must match both forms.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing here clears it; the load and expand paths check
	 * it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so other classes can reach the playlist through the static accessors without
	 * holding a service instance.
	 */
	private static Playlist currentPlaylist = null;

	public Audio194590_PlaylistManager() {
		super("Audio194590_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.";
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved file of any age. An intent without this
	 * extra would fall back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio194590_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation through the flag, the loader or the expander takes precedence over a
			// result, even if a playlist was already built.
			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING. It is still LOADING if the loader failed without throwing.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// This local copy keeps the playlist being expanded fixed even if setCurrentPlaylist
			// replaces the static field meanwhile.
			Playlist currentPlaylist = Audio194590_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentPlaylistId = currentPlaylist.id;
            // When an extra is missing, its resource id falls back to 0.
            int filesResId = intent.getIntExtra(Audio194590_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio194590_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio194590_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio194590_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio194590_PlaylistManager.EXTRA_FILENAME);
            // Saving after expanding needs both the flag and a filename other than "". A null
            // filename gets past this check, but savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio194590_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the folder, source, shuffle mode and repeat mode from
                    // the current playlist, so the expanded playlist keeps those settings.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.folder = currentPlaylist.folder;
                        expander.source = currentPlaylist.source;
                        expander.shuffleMode = currentPlaylist.shuffleMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
			// The expander may be cancelled from the main thread while addTracks or build runs, so
			// it is checked again after building.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist from before expansion, because the static field
				// is replaced only afterwards.
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio194590_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (isSaveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Save always writes the static current playlist, whatever playlist the sender had in
			// mind.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		// Cancellation is already handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Returns the built playlist, or null if the loader was cancelled or failed, the file is too
	 * old, or an exception occurred. The status is set on each exit path except a plain failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		PlaylistStatus statusCode = null;
        loader = new Playlist.PlaylistLoader();
		if (loader == null) {
            return null;
        }
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
                return null;
			// For example, with a timestamp of 1,000 and now at 5,000, the age is 4,000. A maxAge
			// of 3,000 then makes it STALE. A timestamp in the future gives a negative age, which
			// is also STALE.
			long age = now - loader.timestamp;
			// A non-positive maximum age accepts a saved playlist of any age
			if (maxAge > 0) {
				if (age < 0 || age > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
            statusCode = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
            statusCode = PlaylistStatus.ERROR_LOADING;
		}
        if (statusCode != null)
            setStatus(statusCode);
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, so a cancel during the save
	 * reaches this loader and not the one from the last load.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
                e.printStackTrace();
			}
		}
		// This point is reached both for a null or empty argument and after an IOException from
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot. valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			statusCode = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusCode;
	}

	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
		// commit writes synchronously, so readStatus from another component sees the new value as
		// soon as this returns.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast, so receivers can tell which stage
	 * failed and why.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here. isSaving below also counts it, so one stored status can
	 * satisfy several queries.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusCode = readStatus(context);
		return statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusCode = readStatus(context);
		return statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops the running work at once instead of waiting in the queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The cancel intent still goes to super, so it is queued and later reaches the no-op
			// branch in onHandleIntent.
			cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before any of the
		// broadcast calls run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left running when the status is SAVING, so the service
		// being destroyed does not cut off a write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
