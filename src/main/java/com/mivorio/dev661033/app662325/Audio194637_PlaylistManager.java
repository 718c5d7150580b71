/*
 * An intent service that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and writes a status name to private shared preferences, which the
 * static is-checks read back. A load reads a file through a PlaylistLoader, rejects it as stale
 * when older than the allowed age, and otherwise builds it and makes it the static current
 * playlist. An expand copies settings from the current playlist into a PlaylistExpander, adds
 * tracks from four string-array resources, replaces the current playlist with the result and may
 * then save it. A cancel intent is acted on in onStartCommand, so it reaches work already running.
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

public class Audio194637_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the single "STATUS" key, written by updateStatus and read by
	 * readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app662325.Audio194637.PlaylistManager";
	private static final String TAG = "Audio194637_PlaylistManager";
	/**
	 * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
	 * these constants rather than building keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.";
	private LocalBroadcastManager broadcaster;
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app662325.Audio194637.PlaylistManager.";
	}
	static public final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static public final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	static public final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	/**
	 * Private, so only createLoadIntent sets it; other load intents get the one-day default
	 * applied in onHandleIntent.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static public final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static public final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static public final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static public final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static public final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static public final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static public final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static public final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	static public final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static public final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy, which runs on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	public Audio194637_PlaylistManager() {
		super(TAG);
	}
	/**
	 * A maximum age of zero accepts a playlist of any age, so this intent never produces STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio194637_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	/**
	 * Returns null when stale, cancelled, failed, not found or unreadable; the caller tells these
	 * apart through status and the cancel flags. Example: with the one-day limit of 86,400,000 ms
	 * and a file stamped 90,000,000 ms ago, age exceeds the limit and STALE is set.
	 */
	private Playlist loadPlaylist(String filename, long ageMax) {
		Playlist result = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if(playlistStorage != null) {
			try {
				// Taken before loading, so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp;
					// a maximum age of zero or less accepts a playlist of any age
					if(ageMax > 0 && (age < 0 || age > ageMax)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.build(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// Enum valueOf throws IllegalArgumentException if the stored string matches no constant.
		if(preferences != null && preferences.contains("STATUS")) result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static void setCurrentPlaylist(Playlist curent) {
		Audio194637_PlaylistManager.currentPlaylist = curent;
	}
	/**
	 * A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast, as
	 * does an IOException; only success returns early with a saved broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if(toSave != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(toSave);
			if(playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio194637_PlaylistManager.FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows, and
	 * receivers calling readStatus see it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers the cause, such as CANCELLED_LOADING versus ERROR_LOADING.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) broadcastIntent.putExtra(Audio194637_PlaylistManager.FILENAME_EXTRA, filename);
		if(playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		//do not cancel saving a playlist, ever.
		if(status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			// Marks the loader cancelled by writing its state directly.
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)){
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, used when the extra is absent.
				long ageMax = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000L * 60 * 60 * 24);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, ageMax);
					// Cancellation is checked first, so it wins even when a playlist was built.
					if(cancelled || ((playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio194637_PlaylistManager.FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(Audio194637_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)){
				updateStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so a later change to it does not affect this
				// run.
				Playlist toExpand = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean save = false;
				String saveFilename = null;
				if(toExpand != null) {
					playlistId = toExpand.id;
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					saveFilename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check; if saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					if(!("".equals(saveFilename))) {
						save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
				}
				if(toExpand != null && cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(toExpand != null && getResources() != null) {
					playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
					if(playlistExpander != null) {
						// Resource ids default to 0 when their extras are missing; getStringArray
						// throws Resources.NotFoundException for an id with no array.
						String[] files = getResources().getStringArray(filesResId);
						String[] titles = getResources().getStringArray(titlesResId);
						String[] descriptions = getResources().getStringArray(descriptionsResId);
						String[] trackTypes = getResources().getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.folder = toExpand.folder;
						expander.source = toExpand.source;
						expander.shuffleMode = toExpand.shuffleMode;
						expander.repeatMode = toExpand.repeatMode;
						// The four arrays are passed side by side, one entry per track.
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				if(toExpand != null && playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(toExpand);
					if(expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(Audio194637_PlaylistManager.PLAYLIST_ID_EXTRA, expanded.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so receivers see the expansion
					// before the saved or error broadcast.
					if(save) {
						savePlaylist(expanded, saveFilename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so the flag and cancel calls
		// reach running work. The cancel intent still goes to super and is queued, but
		// onHandleIntent has no branch for it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// The resulting onDestroy repeats the cancellation for the loader, unless it is
			// saving, and for the expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
