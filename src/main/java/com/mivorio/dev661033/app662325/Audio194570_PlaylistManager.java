/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it, each chosen by the
 * intent action. Each step records a status both in a volatile field and in private shared
 * preferences, so other components can query progress through the static helpers. Results go out
 * as local broadcasts carrying filename, playlist id or status. A loaded or expanded playlist is
 * kept in a static field that outlives the service instance. Cancel requests are acted on in
 * onStartCommand, which flags the active loader or expander while queued intents wait.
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

public class Audio194570_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
        "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
        "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
        "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
    "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
        "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
        "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
        "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
        "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
		"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
        "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Default maximum playlist age when a load intent lacks the extra: 24 * 60 * 60 * 1000 =
	 * 86400000 ms, one day.
	 */
	private static final long DAY_MILLISECS = 86400000L;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it for the life of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Drops the last character of ACTION_PREFIX, its trailing period, to name the preferences file
	 * that getStatus and setStatus share.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static, so it survives service restarts and is shared between the worker thread and callers
	 * of the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Reads the status persisted by setStatus as an enum name; returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
    		String str = settings.getString(PREFS_KEY_STATUS,
    			PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(str);
    	}
    	return status;
	}

	/**
	 * EXPANDING counts as loading, so callers see the service busy for the whole expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can finish with a save when requested.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio194570_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Measures the file's age as the time before loading minus the loader's timestamp. Example:
	 * maxAgeMillisecs 86400000 with a timestamp 90000000 ms old gives STALE and a null result; a
	 * negative age also counts as stale, and maxAgeMillisecs 0 skips the check. When the loader is
	 * cancelled or fails without an exception, it returns null and leaves the status untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
    		try {
    			long beforeTime = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			long ageMillisecs = beforeTime - playlistLoader.timestamp;
        			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
            			ageMillisecs > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				playlist = playlistLoader.build(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService hears of the playlist here, before onHandleIntent
        				// broadcasts it.
        				AudioService.onPlaylistLoaded(playlist);
        			}
    			}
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
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when saving throws, the
	 * status becomes ERROR_SAVING and an error broadcast names the filename. The loader is
	 * replaced with one wrapping the playlist, so it becomes the object a cancel or onDestroy
	 * sees.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			ok = true;
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		Intent intent = new Intent();
		    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		intent.putExtra(EXTRA_FILENAME, filename);
                	broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public Audio194570_PlaylistManager() {
		super("Audio194570_PlaylistManager");
	}

	/**
	 * The field is set first so broadcasts built right after read the new status; commit writes
	 * synchronously, so getStatus from another component sees the value on return.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences settings =
    		getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFS_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);

	}

	/**
	 * Max age 0 disables the staleness check; an intent without the extra would use one day
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio194570_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Run when constructed: create and initialize objects */
	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before anything else, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals overrides the result: even a loaded playlist
					// is not broadcast and the status becomes CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
			        		if (playlist != null) {
			            		Intent newIntent = new Intent();
			            		newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            		currentPlaylist = playlist;
			            		newIntent.putExtra(EXTRA_FILENAME, filename);
			            		newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                	broadcaster.sendBroadcast(newIntent);
			                }
						} else {
			        		// The status extra tells receivers why nothing loaded, for example
			        		// STALE, NOT_FOUND or ERROR_LOADING.
			        		Intent newIntent = new Intent();
			        		newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		newIntent.putExtra(EXTRA_STATUS, status.name());
			        		newIntent.putExtra(EXTRA_FILENAME, filename);
			            	broadcaster.sendBroadcast(newIntent);
				        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist; with none, the error
				// broadcast carries no id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String oldPlaylistId = basePlaylist.id;
					final Resources resources = getResources();
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(
	                    EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
	                    EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
	                    EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
	                    EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
	                    EXTRA_FILENAME);
					// An empty filename turns off the save; a null filename passes this test and
					// later ends as ERROR_SAVING inside savePlaylist.
					final boolean saveAfter = !"".equals(filename) &&
	                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist newPlaylist = null;
					// A cancel that arrived earlier stops the expand before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null && resources != null) {
							// The expander takes the base playlist's id and title, and the four
							// settings below are copied so the new playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
					        	String[] fileNames = resources.getStringArray(
					        		filesResId);
					        	String[] titles = resources.getStringArray(
					        		titlesResId);
					        	String[] descriptions = resources.getStringArray(
					        		descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(
					        		trackTypesResId);
					        	playlistExpander.folder = basePlaylist.folder;
					        	playlistExpander.shuffleMode = basePlaylist.shuffleMode;
					        	playlistExpander.source = basePlaylist.source;
					        	playlistExpander.repeatMode = basePlaylist.repeatMode;
					        	newPlaylist = playlistExpander.addTracks(fileNames, titles,
					        		descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after building, so a playlist built while cancelled
					// is dropped and currentPlaylist keeps the base.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
				    } else if (newPlaylist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				        // AudioService is notified with the base playlist, then currentPlaylist is
				        // replaced by the expanded one.
				        AudioService.onPlaylistExpanded(basePlaylist);
						if (newPlaylist != null) {
		            		Intent newIntent = new Intent();
		            		newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = newPlaylist;
		            		newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                	broadcaster.sendBroadcast(newIntent);
			        	}
				    	// Runs after the expanded broadcast, moving the status from EXPANDED to
				    	// SAVED or ERROR_SAVING.
				    	if (saveAfter)
				    		savePlaylist(newPlaylist, filename);
				    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist is; when it is null the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled when service started
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Cancels a pending or running loader only when no save is in progress, and any pending or
	 * running expander, before the service goes away.
	 */
	@Override
	public void onDestroy() {
		// don't cancel saves
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
