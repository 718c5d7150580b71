/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts whose actions start with
 * ACTION_PREFIX. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can query
 * progress from any component without binding to the service. A loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE then read, so a load or setCurrentPlaylist must come
 * before them. Cancel requests take effect in onStartCommand by flagging the running loader or
 * expander and stopping the service.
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

public class Audio194596_PlaylistManager extends IntentService {

	/**
	 * Also prefixes every broadcast action this service sends, and getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.";
	/**
	 * Private preferences file holding the single "STATUS" key that setStatus writes and
	 * readStatus reads.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app662325.Audio194596.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras name string-array resources that expansion reads in parallel; an absent
	 * extra reads as 0.
	 */
	private static final String EXTRA_PLAYLIST_ITEM_URLS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ITEM_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ITEM_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ITEM_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced after each successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist = null; 
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio194596_PlaylistManager() {
		super("Audio194596_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio194596_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IOException. Only
	 * the last three change the status; cancel and failure leave it at LOADING. On success it sets
	 * FRESH and notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				long age = now - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms in
				// the past is STALE. A negative age, meaning a timestamp in the future, is stale
				// too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for any
	 * string that is not an enum constant name; setStatus stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING, with an error
	 * broadcast carrying the filename when it is non-null. Success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save runs through the shared loader field, so onDestroy sees this loader and its
			// SAVING check leaves the save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			
			// Notify listeners
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so a
	 * readStatus from another component right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify listeners
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path needs this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel a running expansion.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown actions are ignored. Each branch records an in-progress status before doing any
		// work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 fits in an int and widens to long. It applies
				// only when the extra is absent; createLoadIntent always sets 0.
				final long defaultMaxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after the load, so a cancel that arrives mid-load wins over any result
				// and is reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// Notify listeners
						Intent notification = new Intent();
						notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						notification.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						Audio194596_PlaylistManager.setCurrentPlaylist(playlist);
						notification.putExtra(EXTRA_FILENAME, filename);
						notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notification);
					}
				} else {
					// Notify listeners
					Intent notification = new Intent();
					notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					notification.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader reported failure.
					notification.putExtra(EXTRA_STATUS, status.name());
					notification.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notification);
				}				
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static current playlist; if none is set, the outer else
				// reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				final String currentPlaylistId = (playlist != null) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final int playlistItemUrlsResId = intent.getIntExtra(EXTRA_PLAYLIST_ITEM_URLS_RES_ID, 0);
					final int playlistItemTitlesResId = intent.getIntExtra(EXTRA_PLAYLIST_ITEM_TITLES_RES_ID, 0);
					final int playlistItemDescriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_ITEM_DESCRIPTIONS_RES_ID, 0);
					final int playlistItemTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_ITEM_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both the flag and a non-empty filename are required. A missing filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null)) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Each id must name a string-array resource; otherwise
								// getStringArray throws Resources.NotFoundException, and the
								// default 0 triggers it too.
								String[] playlistItemUrls = resources.getStringArray(playlistItemUrlsResId);
								String[] playlistItemTitles = resources.getStringArray(playlistItemTitlesResId);
								String[] playlistItemDescriptions = resources.getStringArray(playlistItemDescriptionsResId);
								String[] playlistItemTypes = resources.getStringArray(playlistItemTypesResId);

								// Copies the original's folder, source, shuffle and repeat
								// settings, so only the tracks come from the arrays.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(playlistItemUrls, playlistItemTitles, playlistItemDescriptions, playlistItemTypes).build();
							}
						}
					}
					
					// A cancel from onStartCommand can flag the expander while addTracks is
					// running; that cancel is caught here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// Notify listeners
							Intent notification = new Intent();
							notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist see the expanded list.
							currentPlaylist = expandedPlaylist;
							notification.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(notification);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
				;
			} 
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, not after the queued work, so a
	 * cancel reaches a busy worker. The cancel intent still goes to super and is queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which again cancels any pending or
				// running loader and expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
