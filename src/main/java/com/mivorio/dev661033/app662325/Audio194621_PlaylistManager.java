/*
 * Runs playlist loading, expanding and saving one request at a time on the background worker
 * thread that IntentService provides. Each action updates a status that is kept in a field and
 * also written to private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from other components. Results go out as local broadcasts, and failures share
 * one ERROR broadcast. The loaded or expanded playlist is kept in a static field that every
 * instance and caller shares. A CANCEL intent is handled in onStartCommand, so it takes effect
 * while a worker request is still running.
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

public class Audio194621_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and callers. The LOAD and EXPAND actions replace it, and
	 * SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the main thread reads and writes them in onStartCommand
	 * and onDestroy while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * This is set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio194621_PlaylistManager() {
		super("Audio194621_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.LOAD", null, context, Audio194621_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On success it
	 * sets FRESH and notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before load, so time spent reading the file does not add to
				// the computed age.
				long timeNow = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timeNow - loader.timestamp;
					// With maxAge 86400000 and a timestamp two hours old, age is 7200000, which is
					// within the limit, so the result is FRESH. A timestamp in the future gives a
					// negative age and is treated as STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is older than maxAge
						setStatus(PlaylistStatus.STALE);
						return null;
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
	 * Reads the status that setStatus persisted, and gives UNKNOWN if nothing has been written
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			newStatus = PlaylistStatus.valueOf(s);
		}
		return newStatus;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field is reused for saving, so it is left alone during SAVING and a save in
		// progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
			
		final String action = intent.getAction();
		if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.LOAD".equals(action)) {
			// this is the action when you want to load a playlist from file
			// you can pass the filename in the intent
			// it is possible to pass a max age of the file in milli-seconds
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// This default applies only when the extra is absent. createLoadIntent always supplies
			// 0.
			final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist p = null;
			if (filename != null && !"".equals(filename)) {
				p = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// This is checked after loading, so a CANCEL that arrived during the load reports
			// CANCELLED_LOADING even if a playlist was built.
			if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing was loaded.
				i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.EXPAND".equals(action)) {
			// this is the action when you want to expand a playlist
			// you will need to supply resource ids of the seed lists as extras in the intent
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			String pid = null;
			// Takes a local copy so the whole expansion works on one playlist even if
			// setCurrentPlaylist changes the static field meanwhile.
			Playlist currPlaylist = currentPlaylist;
			if (currPlaylist != null) {
				pid = currPlaylist.id;
				// All four resource ids must be supplied. The default of 0 is not a valid array
				// id, and getStringArray would throw Resources.NotFoundException.
				int files = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypes = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String f = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null filename still passes this test. When the save flag is true, savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(f) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					save = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else if (currPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander copies the id, title, folder, source and playback modes
						// from the current playlist, and the resource tracks are added on top.
						expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
						if (expander != null) {
							String[] iFiles = r.getStringArray(files);
							String[] iTitles = r.getStringArray(titles);
							String[] iDescriptions = r.getStringArray(descriptions);
							String[] iTrackTypes = r.getStringArray(trackTypes);
							expander.folder = currPlaylist.folder;
							expander.source = currPlaylist.source;
							expander.shuffleMode = currPlaylist.shuffleMode;
							expander.repeatMode = currPlaylist.repeatMode;
							p = expander.addTracks(iFiles, iTitles, iDescriptions, iTrackTypes)
								.build();
						}
					}
				}
				// A CANCEL received during addTracks or build marks the expander, and the result
				// is then discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion.
					// currentPlaylist is replaced with the expanded one only afterwards.
					AudioService.onPlaylistExpanded(currPlaylist);
					if (p != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or ERROR.
					if (save) {
						savePlaylist(p, f);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.SAVE".equals(action)) {
			// this is the action when you want to save a playlist to a file
			// you must supply the filename as an extra or it won't work
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is currently shared. If nothing has been loaded or expanded, p is
			// null and savePlaylist reports ERROR_SAVING.
			Playlist p = currentPlaylist;
			String f = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			savePlaylist(p, f);
		} else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onStartCommand mark this loader cancelled during a save,
			// while onDestroy leaves it untouched.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or an IOException. A successful save returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Uses the same preferences file and key that readStatus reads. commit writes
		// synchronously, so a read made right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status value tells receivers which operation failed and how, for example
		// ERROR_SAVING or CANCELLED_LOADING.
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag a loader or
			// expander that onHandleIntent is still running.
			if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a pending or running expander again
				// if it is still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when its turn
		// comes.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING also counts as loading, so this is true during both actions.
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING is counted here too, so this reports true during an expansion even when no
		// save has been requested.
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
}
