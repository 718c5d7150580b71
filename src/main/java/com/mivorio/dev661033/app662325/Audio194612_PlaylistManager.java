/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * whose action selects the job. Each job records its progress in a status that is kept both in a
 * field and in private shared preferences, so other components can poll it through the static
 * query methods. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in a static field that others read and
 * replace. A CANCEL intent is caught before queuing and flags the running loader or expander to
 * stop.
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

public class Audio194612_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller in the process; a load or expand replaces it before announcing the
	 * result, so receivers calling getCurrentPlaylist see the new playlist.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio194612_PlaylistManager() {
		super("Audio194612_PlaylistManager");
	}

	/**
	 * Reads the status written by setStatus, or UNKNOWN when none was stored; valueOf throws if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager", 0); // 0 - for private mode
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return  status;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.LOAD", null, context, Audio194612_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getPrefix() {
	    return "com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * Uses commit, which writes synchronously, so a status read through getStatus right after this
	 * call already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager", 0); // 0 - for private mode
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null on cancel, loader failure, staleness or a read error, and sets a matching
	 * status for staleness, missing file and I/O errors. Only a built playlist reaches
	 * AudioService and the FRESH status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the age.
				long currentMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return null;
				long age = currentMillis - playlistStore.timestamp;
				// Example: with a limit of 86400000 ms and a saved timestamp two days old, age is
				// 172800000, which exceeds the limit, so the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch ( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A missing or empty filename or playlist fails without trying to write. On success it
	 * broadcasts PLAYLIST_SAVED and returns early; every failure path falls through to the error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch ( IOException e ) { e.printStackTrace(); }
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra takes the current status field, so callers set the failure status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: cancellation is checked before the result, so a playlist that did load is
			// still reported as CANCELLED_LOADING if a cancel came in.
			if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is one day (24 × 60 × 60 × 1000 ms).
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist =loadPlaylist(filename, maxAgeMilliseconds);
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expansion = null;
					// Saved first so that error broadcasts name the playlist that was being
					// expanded.
					String oldPlaylistId = playlist.id;
					// Each id falls back to 0, and getStringArray throws for an id that does not
					// exist, so callers need to supply all four.
					int fileArrayId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleArrayId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionArrayId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeArrayId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
					// Only a null or non-empty filename can allow a save; a null filename then
					// reaches savePlaylist and ends as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(fileArrayId);
								String[] titles = resources.getStringArray(titleArrayId);
								String[] descriptions = resources.getStringArray(descriptionArrayId);
								String[] trackTypes = resources.getStringArray(trackTypeArrayId);
								// Copies folder, source and the shuffle and repeat modes, so the
								// expansion keeps the settings of the playlist it extends.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expansion != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expansion;
							broadcast.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so receivers first see the
						// expansion and then a saved or error broadcast.
						if (saveAfterExpanding) savePlaylist(expansion, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		        } else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
		        }
		}
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is running, so a write in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a CANCEL reaches the
	 * running job at once instead of waiting behind it; the queued CANCEL then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
