/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The outcome is also kept as a PlaylistStatus
 * persisted in SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any component. The static currentPlaylist is the shared state: a successful load or
 * expand replaces it, and ACTION_SAVE writes it to a file. Cancellation arrives on the main thread
 * in onStartCommand and only sets flags, which the worker checks once a load or expansion returns.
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

public class Audio194600_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it as EXTRA_STATUS. It is
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load or save job so onStartCommand and onDestroy, on the main thread, can
	 * mark the job in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so later load or expand requests
	 * handled by the same service instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio194600_PlaylistManager() {
		super("Audio194600_PlaylistManager");
	}

	private static final String STATUS_KEY = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194600.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio194600_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one-day limit instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null, with status STALE, NOT_FOUND or ERROR_LOADING, when the file is too old,
	 * missing or unreadable. If the loader only reports cancelled or failed, it returns null and
	 * the caller's LOADING status is left unchanged.
	 */
	private Playlist loadPlaylist(String srcFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, srcFilename);
				if (! (loader.isCancelled() || loader.hasFailed())) {
					if (maxAgeMillisecs > 0) {
						long playlistAge = timeNow - loader.timestamp;
						// A negative age means the stored timestamp is in the future. Example:
						// with maxAge 86400000 and a timestamp 90000000 ms before now, the age
						// exceeds the limit and the result is STALE.
						if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException noFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN if no status has been written yet. Enum valueOf throws if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194600.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		if (sharedPrefs.contains(STATUS_KEY)) {
    			result = PlaylistStatus.valueOf(
    						sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus sample = getStatus(context);
		if (sample == PlaylistStatus.LOADING) return true;
		if (sample == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus sample = getStatus(context);
		if (sample == PlaylistStatus.EXPANDING) return true;
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus sample = getStatus(context);
		if (sample == PlaylistStatus.SAVING) return true;
		if (sample == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * An invalid playlist or file name fails at once with ERROR_SAVING. Otherwise the playlist is
	 * wrapped in a loader, which lets onDestroy see the job but not cancel it while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		Intent broadcastIntent;
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			// Success leaves here, so the error steps below run only after an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor sharedPrefsEditor;
		this.status = status;
		sharedPrefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194600.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
	    	sharedPrefsEditor = sharedPrefs.edit();
	    	if (sharedPrefsEditor != null) {
	    		sharedPrefsEditor.putString(STATUS_KEY, status.name());
	    		sharedPrefsEditor.commit();
	    	}
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure causes apart by this status, since the same action is used for
		// every error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent, because every result path sends through broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save under way is left to finish.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, possibly while onHandleIntent is busy on the worker. The cancel
		// intent is still passed to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename;
			long maxAge;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day in milliseconds
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, maxAge);
			// Any of the three cancel signals wins over a loaded result, so a cancelled load never
			// replaces currentPlaylist.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				Intent broadcastIntent;
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND, or LOADING
				// when the loader failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist turns this into ERROR_SAVING and broadcasts
			// an error.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist template = currentPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = template.id;
			// The four ids name parallel string arrays in resources; each is 0 when its extra is
			// absent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// An empty file name turns off saving. A missing one does not, because "".equals(null)
			// is false; savePlaylist then reports ERROR_SAVING.
			if (!"".equals(saveFilename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else if (template != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the template's id, title, folder, source, shuffle and
					// repeat settings, and takes its tracks from the resource arrays.
					expander = new Playlist.PlaylistExpander(template.id, template.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeNames = resources.getStringArray(trackTypesResId);
						expander.folder = template.folder;
						expander.source = template.source;
						expander.shuffleMode = template.shuffleMode;
						expander.repeatMode = template.repeatMode;
						newPlaylist = (expander.addTracks(files, titles, descriptions, trackTypeNames)).build();
					}
				}
			}
			// Catches a cancel sent from the main thread while addTracks or build was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the template, that is, the playlist as it was before
				// expansion, not newPlaylist.
				AudioService.onPlaylistExpanded(template);
				if (newPlaylist != null) {
					Intent broadcastIntent;
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers get that broadcast first, and
				// the status then moves to SAVING and on to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(newPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

}
