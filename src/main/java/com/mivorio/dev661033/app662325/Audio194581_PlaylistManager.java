package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * To work with the manager, pass Intents through the
 * {@link #startService(android.content.Intent)} method and the manager will
 * take appropriate action.
 * 
 * Broadcasts events for others to respond to.
 */
public class Audio194581_PlaylistManager extends IntentService {

	/**
	 * Every action, extra, broadcast and preference name below starts with this prefix, so
	 * changing it renames them all and leaves any status already stored under the old preference
	 * name unread.
	 */
	private static final String APP_PNAME = "com.mivorio.dev661033.app662325";

	private static final String TAG = "PlaylistManager";

	/** Name of the shared preferences the status is kept in */
	private static final String CLASS_PREFS_NAME = APP_PNAME + ".Audio194581." + TAG;

	/** Key of the status in the shared preferences */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * {@link #onHandleIntent(android.content.Intent)} processes the following
	 * actions
	 */
	private static final String ACTION_LOAD = APP_PNAME + ".Audio194581." + TAG
			+ ".action.LOAD";
	private static final String ACTION_EXPAND = APP_PNAME + ".Audio194581." + TAG
			+ ".action.EXPAND";
	private static final String ACTION_SAVE = APP_PNAME + ".Audio194581." + TAG
			+ ".action.SAVE";
	private static final String ACTION_CANCEL = APP_PNAME + ".Audio194581." + TAG
			+ ".action.CANCEL";

	/** Extra parameters ACTION_LOAD can take */
	private static final String EXTRA_FILENAME = APP_PNAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra, so callers must put a long value; an int extra under this key is not
	 * returned and the default age applies instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PNAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Default value for EXTRA_MAX_AGE_MILLISECS: 1 day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/** Extra parameters ACTION_EXPAND can take */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PNAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra paramaters ACTION_EXPAND requires */
	private static final String EXTRA_FILES_RES_ID = APP_PNAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PNAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PNAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PNAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Broadcast actions from manager reporting status. Errors and failed
	 * loads carry EXTRA_STATUS with the PlaylistStatus.name() value.
	 */
	private static final String BROADCAST_ERROR;
	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_EXPANDED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	
	static {
		String broadcastPrefix = APP_PNAME + ".Audio194581." + TAG + ".broadcast.";
		BROADCAST_ERROR = broadcastPrefix + "ERROR";
		BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	}
	
	/** When broadcasting an error, the Intent will have this extra set */
	private static final String EXTRA_STATUS = APP_PNAME + ".PlaylistManager.extra.STATUS";

	/** Identifies the playlist a broadcast is about */
	private static final String EXTRA_PLAYLIST_ID = APP_PNAME + ".PlaylistManager.extra.PLAYLIST_ID";

	/** Playlist currently loaded in the Manager */
	private static Playlist currentPlaylist = null;
	

	/** Builds an Intent that loads the given playlist file whatever its age */
	static Intent buildLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the intent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio194581_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// read.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/** Current status of this Manager, mirrored in the shared preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Reads the last status saved in the shared preferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context
				.getSharedPreferences(CLASS_PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant breaks reading a status saved earlier.
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return playlistStatus;
	}
	
	/** True while a playlist is being loaded or expanded */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end with a save.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/** True while a playlist is being expanded */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** True while a playlist is being saved or expanded */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static public String getPreferencePrefix() {
		return CLASS_PREFS_NAME + ".";
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preference write, so later broadcasts in the same handler
		// report this status even if no preferences are available.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(CLASS_PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY,
						status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new status as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/** Makes this killable */
	private volatile boolean cancelled = false;
	
	/** Maintain a reference to class doing the actual loading */
	private volatile Playlist.PlaylistLoader fileStore;
	
	/** Maintain a reference to class doing the actual expanding */
	private volatile Playlist.PlaylistExpander expander;
	
	/** For broadcasting our various state changes */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio194581_PlaylistManager() {
		super("Audio194581_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {		
		// Cancel anything it was doing when killed, but not writing
		if ((status != PlaylistStatus.SAVING) &&
				(fileStore != null) &&
				(fileStore.isPending() ||
				fileStore.isRunning())) {
			// A save in progress is left running so a file being written is not cut off.
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
				(expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String filename, final long loadIfNotOlderThanMilliSecs) {
		fileStore = new Playlist.PlaylistLoader();

		Playlist loadedList = null;
		
		if (fileStore != null) {
			try {
				// Taken before open, so the measured age also covers the time spent opening.
				long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);
				
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					return null;
				}
				
				// A negative age means the file is dated after now; the check below treats that as
				// stale.
				long howOld = now - fileStore.timestamp; 
				
				PlaylistStatus statusFileStore = status;
				
				// A maximum age of 0 or less accepts any age
				if (loadIfNotOlderThanMilliSecs > 0) {
					// For example, with a maximum age of 86,400,000 and a file 90,000,000 ms old,
					// the status becomes STALE and null is returned, so the caller broadcasts
					// PLAYLIST_NOT_LOADED carrying STALE.
					if ((howOld < 0) || (howOld > loadIfNotOlderThanMilliSecs)) {
						statusFileStore = PlaylistStatus.STALE;
						
						setStatus(statusFileStore);
						
						return null;
					}
				}
					
				loadedList = fileStore.build(this);
				
				// FRESH is stored before AudioService is told about the loaded list.
				status = PlaylistStatus.FRESH;

				setStatus(status);
				
				AudioService.onPlaylistLoaded(loadedList);
			} catch (FileNotFoundException e) {
				// loadedList stays null here, so the caller broadcasts PLAYLIST_NOT_LOADED with
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedList;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails before any loader is created, and the error broadcast
		// carries ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		fileStore = new Playlist.PlaylistLoader(playlist);
		
		if (fileStore != null) {
			try {
				fileStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(savedBroadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent playlistErrorBroadcast = new Intent();
		playlistErrorBroadcast.setAction(BROADCAST_ERROR);
		playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus first or the broadcast
		// reports the previous state.
		playlistErrorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			playlistErrorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(playlistErrorBroadcast);
	}
	
	/** Gets called on its own thread when IntentService starts */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String actionToDo = intent.getAction();
		
		if (ACTION_LOAD.equals(actionToDo)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day are refused; buildLoadIntent passes 0 so
			// any age is accepted.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

			if ((filename == null) || "".equals(filename)) {
				// Missing filename, so broadcast error and quit
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// A cancelled load also returns null, so the cancel test below has to come before
				// the null test or a cancelled load would be reported as not loaded.
				Playlist newList = loadPlaylist(filename, maxAge);

				// Paranoia: always check this
				if (cancelled || 
						((fileStore != null) && fileStore.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
					// First: check if we've been killed
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (newList == null) {
						Intent playlistNotLoadedBroadcast = new Intent();
						playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						if (filename != null) {
							playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						}
						broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
					} else {
						if (newList != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new list.
							currentPlaylist = newList;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, newList.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
				}
			}
		} else if (ACTION_EXPAND.equals(actionToDo)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expands whatever the last load or expand left in the static field.
			Playlist playlistToExpand = currentPlaylist;
			
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String originalPlaylistID = playlistToExpand.id;
				
				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedList = null;
				
				if (cancelled) {
					// First: check if we've been killed
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = playlistToExpand.folder;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expandedList = expander.addTracks(files,
									titles,
									descriptions,
									trackTypes)
									.build();
						}
					}
				}
				
				// Paranoia: always check this
				if ((expander != null) && expander.isCancelled()) {
					// First: check if we've been killed
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
				} else {
					if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the list as it was before expanding; the expanded list is only
						// published through currentPlaylist below.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedList != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the expanded list.
							currentPlaylist = expandedList;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				}
			}
		} else if (ACTION_SAVE.equals(actionToDo)) {
			/* SAVING NEVER CHECKS CANCELLED: ALWAYS SAVE THE FILE */
			
			setStatus(PlaylistStatus.SAVING);
			
			// May be the expanded list if an expand ran before this save.
			Playlist playlistToSave = currentPlaylist;
			
			// savePlaylist handles a null playlist or filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(actionToDo)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Handles ACTION_CANCEL as soon as it arrives, before it reaches the
	 * worker queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancelNow = false;
		
		// Runs on the main thread while onHandleIntent runs on the worker thread, so the flags it
		// sets are volatile and picked up by the running task.
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelNow = true;
		}
		
		if (cancelNow) {
			cancelled = true;
			
			// Kill the loader and expander off
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// The cancel intent is still passed to super below and queued, where onHandleIntent
			// ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
