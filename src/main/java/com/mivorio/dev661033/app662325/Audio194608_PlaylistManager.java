/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status name in shared preferences and reports results as local
 * broadcasts. LOAD reads a file through a PlaylistLoader and stores the result in the static
 * current playlist. EXPAND adds tracks from four string-array resources to that playlist and can
 * then save it, while SAVE writes the current playlist to a file. A CANCEL intent is handled in
 * onStartCommand on the main thread and sets flags on the volatile loader and expander, which the
 * worker checks after each step.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio194608_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, so it is ready before any intent reaches onHandleIntent; broadcasts go only
	 * to receivers in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread replaces it on each load or save, while onStartCommand
	 * and onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus also persists it so static readers in other
	 * components can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance being destroyed between requests; LOAD and EXPAND
	 * replace it only on success.
	 */
	private static Playlist currentPlaylist;

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio194608_PlaylistManager() {
        super("Audio194608_PlaylistManager");
    }
    
    /**
	 * Gets a detailed status indicating what this <code>PlaylistManager</code> is up to
	 * at the moment
	 * @return A <code>PlaylistStatus</code> instance
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		// Falls back to UNKNOWN when no status has been stored yet; stored values come from
		// setStatus via name(), so valueOf maps them back to constants.
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS")) {
			ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
    
    /**
	 * Creates an <code>Intent</code> for loading a playlist.
	 * @param ctx Context in which the <code>Intent</code> is to be used
	 * @param fileName The name of a playlist file
	 * @return A <code>Intent</code> containing an <code>ACTION_LOAD</code> and specifying the given playlist file name
	 */
    static Intent createLoadIntent (Context ctx, String fileName) {
    	Intent i = new Intent("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.action.LOAD", null, ctx, Audio194608_PlaylistManager.class);
		// The file name is not checked here; a null or empty name is rejected later in
		// onHandleIntent with ERROR_LOADING.
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 disables the age check
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
    }
    
    static boolean isLoading (ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving in these checks.
	 */
	static boolean isSaving (ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding (ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Action and broadcast strings start with this prefix followed by "action." or "broadcast.",
	 * but extra keys use a different prefix without "Audio194608.".
	 */
	public static String getActionPrefix () {
		return "com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist = p;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress, and cancel a running expansion
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	/**
	 * Returns null when the loader is cancelled or fails, when the data is stale, or on a missing
	 * file or I/O error. Only the last three change the status; the first two leave it at LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return newPlaylist;
		}
		try {
			long time = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return newPlaylist;
			}
			long age = time - loader.timestamp;		// Age of the stored playlist relative to when loading started
			if (maxAge > 0) {	// If a maximum age is given and the playlist is older,...
				// Example: with maxAge 86,400,000 (one day) and a stored timestamp 25 hours before
				// loading started, age is 90,000,000, so the result is STALE. A timestamp later
				// than the start gives a negative age and is also treated as stale.
				if ((age < 0) || (age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
			}
			newPlaylist = loader.build(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent checks for cancellation and
			// before currentPlaylist is updated.
			AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}


    /**
     * Replaces this.loader with a saving loader, so a CANCEL now targets the save, although
     * onDestroy leaves the loader alone while the status is SAVING. An IOException falls through
     * to the same ERROR_SAVING path used for bad arguments.
     */
    private void savePlaylist (Playlist pl, String fileName) {
		if (pl == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(pl);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			this.setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
			this.localBroadcastManager.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
    
    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so readStatus in another component sees the new value once this returns.
     */
    private void setStatus (PlaylistStatus ps) {
		this.status = ps;
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager", 0);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor e = sp.edit();
		if (e == null) {
			return;
		}
		e.putString("STATUS", ps.name());
		e.commit();
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String pid) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
		}
		if (pid != null) {
			i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", pid);
		}
		this.localBroadcastManager.sendBroadcast(i);
	}
	

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// The default of 86,400,000 ms (one day) applies only when the extra is absent,
			// because createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist pl = this.loadPlaylist(filename, maxAge);
			// Even a playlist that was read successfully is discarded and reported as
			// CANCELLED_LOADING if CANCEL arrived meanwhile, and currentPlaylist then stays
			// unchanged.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (pl != null) {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					this.localBroadcastManager.sendBroadcast(i);
				}
			} else {
				// The status extra tells receivers why loading failed, for example STALE,
				// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without an
				// exception.
				Intent i = new Intent();
				i.setAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
				this.localBroadcastManager.sendBroadcast(i);
			}
			return;
		}
		if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist cpl = getCurrentPlaylist();
			String pid = null;
			if (cpl == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			} else {
				pid = cpl.id;
			}
			// The four arrays are read from these resource ids and passed side by side to
			// addTracks, so the caller must supply every id.
			int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// Only an empty string disables the save; a null file name passes this test and is
			// then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist xpl = null;
			// A CANCEL that arrived before this point ends the expansion before any resources are
			// read.
			if (this.cancelled && cpl != null) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, cpl.id);
				return;
			} else if (cpl != null) {
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(cpl.id, cpl.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Copies the playback settings so the expanded playlist keeps the current
						// source, folder, shuffle and repeat modes.
						this.expander.source = cpl.source;
						this.expander.shuffleMode = cpl.shuffleMode;
						this.expander.folder = cpl.folder;
						this.expander.repeatMode = cpl.repeatMode;
						xpl = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The main thread can cancel the expander while addTracks or build runs; any result is
			// then dropped and currentPlaylist keeps the unexpanded playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, pid);
				return;
			}
			if (xpl != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, and
				// currentPlaylist is switched to xpl only afterwards.
				AudioService.onPlaylistExpanded(cpl);
				if (xpl != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = xpl;
					i.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", xpl.id);
					this.localBroadcastManager.sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast and moves the status on to SAVING,
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(xpl, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, pid);
			}
			return;
		}
		if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current at this moment; if none has been loaded,
			// savePlaylist reports ERROR_SAVING.
			this.savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if ((this.loader != null)) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stop running as soon as possible
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
