/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, keeps the resulting
 * playlist in a static field shared with the rest of the app, and reports each outcome as a local
 * broadcast. onHandleIntent picks a branch by intent action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes a playlist back
 * through a new loader. Expand works only after a load or setPlaylist has filled the static
 * playlist. Each stage records its status in a volatile field and in shared preferences, so
 * readStatus and the is* helpers can report progress from any context. Cancel intents are acted on
 * in onStartCommand on the main thread, so they can reach a loader or expander that is still
 * running.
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

public class Audio194624_PlaylistManager extends IntentService {

	/**
	 * Receivers match these actions with CATEGORY_DEFAULT; error and not-loaded broadcasts carry
	 * the status name under EXTRA_STATUS, plus the filename or playlist id when known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static so it outlives this service instance; expand and save both read it, and load and
	 * expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio194624_PlaylistManager() {
		super("Audio194624_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default allows one day (86400000 ms); a value of 0
				// or less turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive through onStartCommand while loadPlaylist is running, so the
				// result is discarded if either the service flag or a helper's own state shows
				// cancellation.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// A null result leaves the status that loadPlaylist set, such as STALE or
				// NOT_FOUND, and the not-loaded broadcast passes that status on so receivers can
				// tell the cases apart.
				if (playlist != null) {
					if (playlist != null) {
						Intent intent_playlist_loaded = new Intent();
						intent_playlist_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intent_playlist_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent_playlist_loaded.putExtra(EXTRA_FILENAME, filename);
						intent_playlist_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent_playlist_loaded);
					}
				} else {
					final Intent intent_playlist_not_loaded = new Intent();
					intent_playlist_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent_playlist_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
					intent_playlist_not_loaded.putExtra(EXTRA_STATUS, status.name());
					intent_playlist_not_loaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent_playlist_not_loaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each id defaults to 0, which names no resource, so callers must supply all four
				// arrays for getStringArray to succeed.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the extra is true and the filename is not empty; a
				// missing filename still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist;
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander copies the id, title, folder, source, shuffle mode and
						// repeat mode of the loaded playlist, so the expanded playlist keeps its
						// settings and only gains the resource tracks.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] tracktypes = resources.getStringArray(trackTypesResId);
							playlistExpander.folder = playlist.folder;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				
				// Checked after addTracks because onStartCommand may cancel the expander while it
				// is adding tracks; in that case the built result is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist as it was before expanding; the
					// expanded one becomes current just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent intent_playlist_expanded = new Intent();
						intent_playlist_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent_playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent_playlist_expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent_playlist_expanded);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, and savePlaylist reports an error when it is
				// null or the filename is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is young enough.
	 * Example: with maxAgeMillisecs 86400000 and a timestamp 5000 ms before start, age is 5000 and
	 * the playlist is built with status FRESH. A timestamp after start gives a negative age, and
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist output = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// start is taken before load, so time spent reading the file does not count
					// toward the age.
					final long age = start - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						output = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(output);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return output;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it to filename. On success it sends
	 * BROADCAST_PLAYLIST_SAVED, and on bad input or IOException it sets ERROR_SAVING and sends an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent_playlist_saved = new Intent();
					intent_playlist_saved.setAction(BROADCAST_PLAYLIST_SAVED);
					intent_playlist_saved.addCategory(Intent.CATEGORY_DEFAULT);
					intent_playlist_saved.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent_playlist_saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets max age to 0, so any saved playlist is accepted however old its timestamp.
	 */
	static Intent createLoadIntent(Context c, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio194624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made from another context after this
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Uses the current status field, so setStatus must be called first for the broadcast to carry
	 * the right reason.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent intent_error = new Intent();
		intent_error.setAction(BROADCAST_ERROR);
		intent_error.addCategory(Intent.CATEGORY_DEFAULT);
		intent_error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent_error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent_error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent_error);
	}
	
	/**
	 * Matches the start of the action and broadcast strings above, but not the extras, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before this service has ever
	 * run a job.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus output = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			output = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return output;
	}
	
	/**
	 * EXPANDING counts as loading as well, so this returns true during either stage.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts here, because an expand may end with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist, for example to give a later expand or save intent something to
	 * work on without loading a file.
	 */
	static void setPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
}
