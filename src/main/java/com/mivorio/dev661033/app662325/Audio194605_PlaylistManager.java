/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * intents whose actions are LOAD, EXPAND, SAVE and CANCEL. Each step goes through setStatus, which
 * also writes the status to SharedPreferences, so the static helpers such as readStatus and
 * isLoading can query progress from other components. Results go out as local broadcasts, while
 * the playlist object itself is handed over through the static currentPlaylist field, not inside
 * the intent. EXPAND and SAVE read that field, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is acted on in onStartCommand on the main thread, which sets volatile state that
 * the worker checks.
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

public class Audio194605_PlaylistManager extends IntentService {

	// ========================================================
	// Members
	// ========================================================

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent and never reset to false in this instance; volatile because it
	 * is written on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Both hold the running operation so onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the persisted status; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance; holds the last loaded or expanded playlist and
	 * is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	// ========================================================
	// Constructors
	// ========================================================

	public Audio194605_PlaylistManager() {
		// The name is passed to IntentService to name its worker thread.
		super(Audio194605_PlaylistManager.class.getSimpleName());
	}

	// ========================================================
	// Static methods
	// ========================================================

	static Intent createLoadIntent(Context c, String filepath) {
		// Create load intent
		Intent loadIntent = new Intent("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.LOAD", null, c, Audio194605_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filepath);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. An intent that lacks
		// this extra gets the 86400000 ms (24 hour) default in onHandleIntent instead.
		loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return loadIntent;
	}

	/**
	 * Returns null when the playlist is stale, the load was cancelled or failed, or an exception
	 * was thrown, and sets the status for each case except cancel or failure without an exception,
	 * where the caller's LOADING stays. Example: with a maximum age of 86400000, a timestamp
	 * 90000000 ms before now gives an age above the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMilliSecs) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Taken before the load, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			loader.load(this, filepath);
			// Only load playlist if not cancelled
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAge = now - loader.timestamp;
				// If age check is required
				if (maxAgeMilliSecs > 0) {
					// A negative age (clock change) also counts as stale
					if ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// AudioService is told about the new playlist before the caller broadcasts the
				// result.
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, since FileNotFoundException is
			// its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the file and key that setStatus writes and returns UNKNOWN when nothing is stored.
	 * valueOf throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix shared by the action and broadcast names used here.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the input for EXPAND or SAVE without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ========================================================
	// Methods
	// ========================================================

	private void savePlaylist(Playlist playlist, String filepath) {

		// A null playlist or a null or empty path reports ERROR_SAVING, and the error broadcast
		// may then carry no filename.
		if ((playlist == null) || (filepath == null) || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}

		// Save playlist
		setStatus(PlaylistStatus.SAVING);
		// SAVING is set before this point, so onDestroy leaves the loader alone while the write
		// runs.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filepath);

			// On success the status becomes SAVED and receivers get the filename.
			setStatus(PlaylistStatus.SAVED);

			// Broadcast "playlist saved"
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filepath);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filepath);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ========================================================
	// Getters / Setters
	// ========================================================

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// ========================================================
	// Event listeners
	// ========================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class depends on this manager being set first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is not cut off;
		// a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The system can deliver a null intent when it restarts the service; it is ignored.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		// ------------------------------------------------
		// Load playlist action: load
		// ------------------------------------------------
		if ("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.LOAD".equals(action)) {

			// LOADING is set before validation so readers see the request at once, even if it
			// fails.
			setStatus(PlaylistStatus.LOADING);

			// Get file to load
			String filepath = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filepath == null) || "".equals(filepath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filepath, null);
				return;
			}

			// Load playlist (returns null if fails)
			Playlist playlist = loadPlaylist(filepath, maxAgeMilliSecs);

			// If not cancelled, broadcast result
			if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
				// If loaded, broadcast load intent
				if (playlist != null) {
					// Broadcast result
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist on receipt
						// get this playlist.
						currentPlaylist = playlist;	// Provide loaded playlist via static variable
						broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filepath);
						broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent is the one loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
					// without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filepath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filepath, null);
			}
		}

		// ------------------------------------------------
		// Expand playlist action: expand
		// ------------------------------------------------
		else if ("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Copied to a local so a later change to the static field does not affect this run.
			Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String inputPlaylistId = inputPlaylist.id;

			// Get resource ids of the track arrays
			int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filepath = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// A null filename gives "".equals(null) as false, so doSave can still be true;
			// savePlaylist then reports ERROR_SAVING.
			boolean doSave = !"".equals(filepath) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Expand playlist if not cancelled
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			} else {
				if (inputPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (expander != null) {
							// The four arrays are passed in parallel to addTracks, while folder,
							// source, shuffle and repeat modes are copied from the input playlist.
							String[] mediaUrls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypeIds = res.getStringArray(trackTypesResId);
							expander.folder = inputPlaylist.folder;
							expander.source = inputPlaylist.source;
							expander.shuffleMode = inputPlaylist.shuffleMode;
							expander.repeatMode = inputPlaylist.repeatMode;
							expandedPlaylist = expander.addTracks(mediaUrls, titles, descriptions, trackTypeIds).build();
						}
					}
				}
			}

			// If cancelled, broadcast error
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}
			// If success
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the input playlist here, not the expanded one.
				AudioService.onPlaylistExpanded(inputPlaylist);

				// Broadcast result
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the input in the static field before
					// receivers are told.
					currentPlaylist = expandedPlaylist;	// Provide expanded playlist via static variable
					broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Save expanded playlist if required
				if (doSave) {
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filepath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputPlaylistId);
			}
		}

		// ------------------------------------------------
		// Save playlist: save
		// ------------------------------------------------
		else if ("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is in currentPlaylist at this moment.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));
		}

		// ------------------------------------------------
		// Cancel operation
		// ------------------------------------------------
		else if ("com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy, so
		// cancellation sets the flags directly instead of waiting in the queue. The intent is
		// still passed to super, which queues it, and its branch in onHandleIntent does nothing.
		if ((intent != null) && "com.mivorio.dev661033.app662325.Audio194605.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
}
