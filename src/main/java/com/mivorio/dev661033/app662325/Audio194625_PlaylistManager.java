/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast carrying file name,
 * playlist id or status extras. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. Every status change goes through
 * setStatus, which also writes it to shared preferences so the static readStatus helpers can query
 * it from any context. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander before the intent is queued.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194625_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success and SAVE
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status last passed to setStatus; readStatus sees only the persisted
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager localBroadcastManager;

	public Audio194625_PlaylistManager() {
		super("Audio194625_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise valueOf turns the stored name back
	 * into a constant, which matches because setStatus only stores PlaylistStatus names.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		String statusName;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
	 * accepted; without this extra the LOAD branch would default to one day.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent i = new Intent(
				"com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.LOAD", (Uri)null, c, Audio194625_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below can use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver built in savePlaylist, so it is not
		// marked cancelled while status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus s2 = PlaylistStatus.UNKNOWN;
		if (loader != null) {
			try {
				// Taken before loading so the age compares the file's timestamp with the time of
				// the request.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed loads return null without changing status, leaving LOADING
				// for onHandleIntent to resolve.
				if ((loader.isCancelled() || loader.hasFailed())) {
					return null;
				}
				// Example: max age 86400000 ms and a timestamp 90000000 ms before startTime give
				// age 90000000, over the limit, so STALE is set and null returned; a timestamp
				// after startTime gives a negative age and is stale too.
				long age = startTime - loader.timestamp;
				if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the result in currentPlaylist.
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException fnf) {
				s2 = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				s2 = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach here; the status they picked is persisted before null
			// is returned.
			setStatus(s2);
		}
		return result;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// Null and empty names are both rejected with ERROR_SAVING, so the error broadcast may
		// carry no file name.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader that does the writing, and this field is where a
		// CANCEL or onDestroy finds it.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bi = new Intent();
			bi.setAction("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(bi);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus psNew) {
		status = psNew;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(bi);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted first so isLoading reports true for the whole load, including the
			// validation below.
			setStatus(PlaylistStatus.LOADING);
			Playlist pl = null;
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
			// createLoadIntent always passes 0 instead.
			long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if ( fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			pl = loadPlaylistFile(fileName, maxAgeMilliSecs);
			// A cancel request, a cancelled loader or a cancelled expander all end the load as cancelled.
			if (cancelRequested
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// On success the playlist becomes current and its id goes out with PLAYLIST_LOADED.
			if (pl != null) {
				if (pl != null) {
					Intent bi = new Intent();
					bi.setAction("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
					bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					localBroadcastManager.sendBroadcast(bi);
				}
			} else {
				// STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylistFile, or
				// still LOADING when the loader failed without throwing.
				Intent bi = new Intent();
				bi.setAction("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
				bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
				localBroadcastManager.sendBroadcast(bi);
			}
			return;
		}
		
		if ("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
			// left; with none it ends in ERROR_EXPANDING.
			Playlist playlist1 = currentPlaylist;
			if (playlist1 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so the error broadcasts below name the playlist that was being expanded.
			String expandedId = playlist1.id;
			// Each id names a string array resource; the four arrays are passed together to
			// addTracks.
			int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
			int filesTitlesRedId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// A null file name passes this test, so the later save ends in ERROR_SAVING; an empty
			// one turns saving off.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist1.id);
				return;
			} else if (playlist1 != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes id and title, then folder, source, shuffle and repeat
					// modes, from the current playlist so the built playlist keeps them.
					expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] fileTitles = res.getStringArray(filesTitlesRedId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.folder = playlist1.folder;
						expander.source = playlist1.source;
						expander.shuffleMode = playlist1.shuffleMode;
						expander.repeatMode = playlist1.repeatMode;
						playlist = expander.addTracks(files, fileTitles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// A cancel that arrived during addTracks or build wins over a playlist that was built.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
					return;
				}
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedId);
				return;
			}
			// EXPANDED is persisted and the new playlist made current before the optional save,
			// which then sets SAVING and its own outcome.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist1);
			if (playlist != null) {
				Intent bi = new Intent();
				bi.setAction("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				bi.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(bi);
			}
			if (saveAfterExpanding) {
				savePlaylist(playlist, fileName);
			}
			return;
		}
		
		if ("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set here and again inside savePlaylist unless the input is rejected there.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist2 = currentPlaylist;
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist2, fileName);
			return;
		}
		
		if ("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives rather than after queued
			// work, so it can reach a load or expand already in progress.
			if ("com.mivorio.dev661033.app662325.Audio194625.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any loader or expander that is still pending
				// or running.
				stopSelf();
			}
		}
		// The CANCEL intent still goes to the base class, which queues it for onHandleIntent like
		// any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
