/*
 * Runs playlist loading, track expansion and saving on the IntentService worker thread, one intent
 * at a time, and records every status change in shared preferences so the static query methods can
 * read it from any context. onHandleIntent picks the operation from the intent action; loading and
 * saving go through a PlaylistLoader, expansion through a PlaylistExpander, and each outcome is
 * announced as a local broadcast. The static currentPlaylist is the shared state: a successful
 * load or expansion replaces it, expansion and saving read it. Cancel intents are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after the loader or
 * expander returns.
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

public class Audio193044_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action strings and broadcast names; getActionPrefix exposes it to other
	 * components.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio193044.PlaylistManager.";
	/**
	 * Name of the preferences file that setStatus writes and getStatus reads.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app662325.Audio193044.PlaylistManager";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String FILENAME_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent stores 0 here, which turns off the age check; if the extra is absent
	 * onHandleIntent uses 86400000 ms, one day.
	 */
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Static, so it outlives a single service instance and is visible to the static accessors and
	 * to every later intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set; broadcastError reads it to fill STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
    // Sends the status broadcasts to receivers within the app.
    private LocalBroadcastManager broadcastManager;
	
	public Audio193044_PlaylistManager() {
		super("Audio193044_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent load_intent = new Intent(LOAD_ACTION, null, context, Audio193044_PlaylistManager.class);
		load_intent.putExtra(FILENAME_EXTRA, filename);
		load_intent.putExtra(MAX_AGE_EXTRA, 0L);
		return load_intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or IO error. Example:
	 * maxAge 3600000 and a loader timestamp two hours old give age 7200000, so STALE and null; a
	 * timestamp in the future gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so a cancel arriving on the main thread can mark this loader cancelled
		// while it runs.
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// Load the playlist.
				this.playlistLoader.load(this, filename);
				// Status is not changed here, so it stays LOADING; the caller detects the
				// cancellation itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// now was taken before load ran, so the time spent loading does not add to the
				// age.
				long age = now - this.playlistLoader.timestamp;

				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Loaded and recent enough; build the playlist.
					playlist = this.playlistLoader.build(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; a stored string that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null filename or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; otherwise status moves SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {	
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
	
			// Stored in the field too, and onDestroy leaves it uncancelled while status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns getStatus in other components already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_PREFERENCE_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which operation failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			broadcast.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, so they work even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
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
	
		// Every broadcast goes through this manager; onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled; a running load or expansion is.
		if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A load intent without the extra gets the one-day limit.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				if(filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals after the load returns wins over a result,
					// even a successful one.
					if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					// status here explains why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
					// when the loader failed without throwing.
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(FILENAME_EXTRA, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						// Broadcast an intent telling the recipient about the playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Builds a new playlist from the current one plus tracks from four string-array
				// resources whose ids come from the intent extras.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				playlist = currentPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = null;
				if(playlist != null)
					playlistId = playlist.id;
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist expandedPlaylist = null;
				
				if(this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.playlistExpander != null) {
							String[] sources = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carries folder, source, shuffle and repeat settings over so the
							// expanded playlist keeps them.
							this.playlistExpander.folder = playlist.folder;
							this.playlistExpander.source = playlist.source;
							this.playlistExpander.shuffleMode = playlist.shuffleMode;
							this.playlistExpander.repeatMode = playlist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(sources, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Expander cancellation is checked after build, so a cancelled expansion does not
				// replace currentPlaylist.
				if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {		
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist from before expansion; currentPlaylist is
					// replaced with the expanded one just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// Broadcast an intent telling the recipient about the expanded playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					
					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding == true)
						this.savePlaylist(expandedPlaylist, filename);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds now, which may be null and then gives
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
    	// effect while the worker is still busy with an earlier intent.
    	if(intent != null) {
    		if(CANCEL_ACTION.equals(intent.getAction())) {
    			// Stays set for this service instance; onHandleIntent checks it after loading and
    			// before expanding.
    			this.cancelled = true;
    			if(this.playlistLoader != null)
    				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(this.playlistExpander != null)
    				this.playlistExpander.cancel();
    			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still queued here, and its branch in onHandleIntent does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}
}
