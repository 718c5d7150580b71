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
 * IntentService that loads, expands and saves one playlist at a time on a worker thread, mirrors
 * each status change into shared preferences, and reports outcomes through local broadcasts.
 */
public class Audio194601_PlaylistManager extends IntentService {
	/** Defines actions and extras for intents to the playlist manager. */
	// Actions...
	protected static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.CANCEL";
	// Extras...
	protected static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Broadcast events...
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.ERROR";
	
	/** Creates an intent for a request to load a given playlist file. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio194601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so a load started by this intent never
		// reports STALE; an intent lacking this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// The most recent playlist known to manager.
	private static Playlist lastPlaylist = null;

	// Constructor. Specifies that we are to handle intents sequentially on a
	// worker thread.
	public Audio194601_PlaylistManager() {
		// The string names the worker thread; all intents except cancel run one after another on
		// it.
		super("Audio194601_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Loads a given file into a playlist. Sets the status accordingly if not able
	 * to load the playlist for some reason.
	 * @param filename The file to load.
	 * @param maxAgeMillis The maximum age in millisecs of the file. If nonzero, and the loader determines
	 * that the file is any older than that, the status is set to PlaylistStatus.STALE and null
	 * is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Stored in the field so onStartCommand and onDestroy can mark an in-progress load as
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus statusError = PlaylistStatus.UNKNOWN;
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that is already finished or cancelled yields a null result with no
				// status change, so the status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Only continue if not finished or cancelled...
					long age = startTime - loader.timestamp;
					// A negative age means the file's timestamp is later than the start time; it
					// counts as stale as well. Example: a limit of 86400000 with the file modified
					// 90000000 ms before the start gives STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told only after a successful parse; a stale, missing or
						// unreadable file never reaches it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not printed, unlike other IO errors, and maps to its own
				// status.
				statusError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusError = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN here means no exception happened, so a status already set in the try block
			// is kept.
			if (statusError != PlaylistStatus.UNKNOWN) {
				setStatus(statusError);
			}
		}

		return result;
	}

	/**
	 * Reads a status code from preferences and returns the corresponding enum value. Will return
	 * PlaylistStatus.UNKNOWN if no status is available.
	 * @param contextWrapper a component context for the Activity, Service, etc. requesting status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text names no enum constant; a name dropped from
			// PlaylistStatus makes an old stored value fail here.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Returns the name prefix of the playlist manager. */
	public static String getActionPrefix() {
		// The trailing dot separates this prefix from whatever is appended; it is not the
		// preferences file name used by readStatus and setStatus.
		return "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.";
	}

	/** Sets the current playlist. PlaylistManager holds on to the playlist and uses it in expand and save operations. */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio194601_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Saves a given playlist and broadcasts appropriate
	 * event(s) with the outcome of the operation.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		// A null playlist or a null or empty filename skips the save and goes straight to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					// Notify....
					Intent broadcastEvent = new Intent();
					broadcastEvent.setAction(Audio194601_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_FILENAME, filename);
					// Sent only after the save returned without error, so listeners never see
					// SAVED for a failed write.
					broadcastManager.sendBroadcast(broadcastEvent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (error) {
			// Fail! Notify....
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Sets the status and updates the persisted status value.
	 * @param newStatus The status value to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// Update persisted value...
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so other components reading status through
				// readStatus see the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/** Broadcasts an error status. Use this to indicate that the current operation has been cancelled,
	 * has encountered a non-recoverable error, etc.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastEvent = new Intent();
		broadcastEvent.setAction(BROADCAST_ERROR);
		broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it stands, so callers set the error status before calling this.
		broadcastEvent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastEvent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastEvent);
	}

	/** Gets the most recent playlist acquired by PlaylistManager. */
	static Playlist getCurrentPlaylist() {
		return Audio194601_PlaylistManager.lastPlaylist;
	}
	
	/** Returns true if persisted status indicates a playlist is being expanded. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if persisted status indicates a playlist is either being loaded or expanded. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if persisted status indicates a playlist is either being saved or expanded. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left partly written; only
		// loading is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If not saving, cancel loading.....
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Performs operations as indicated by the incoming intent. Runs on the
	 * worker thread, one intent at a time.
	 * @param intent The incoming message (a structure with an intent code and
	 *   message-specific data).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// After a load finishes normally the loader is not finished, so this branch
					// runs; a finished loader, a cancel request or a cancelled expander counts as
					// cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Notify appropriately...
						if (loadedPlaylist != null) {
							// Successful load...
							if (loadedPlaylist != null) {
								Intent broadcastEvent = new Intent();
								broadcastEvent.setAction(Audio194601_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist get the new playlist.
								lastPlaylist = loadedPlaylist;
								broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastEvent);
							}
						} else {
							// Unsuccessful load...
							Intent broadcastEvent = new Intent();
							broadcastEvent.setAction(Audio194601_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastEvent);
						}
					} else {
						// Cancelled...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				} else {
					// No filename given...
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// Read once, so a setCurrentPlaylist call during the expansion does not change
				// which playlist is expanded.
				Playlist currentPlaylist = Audio194601_PlaylistManager.lastPlaylist;
				String playlistId = null;
				String filename = "";
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean savePlaylist = false;
				
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, not empty, so it reaches the check here;
					// the later save with a null filename reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				} else {
					// No playlist to expand...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled) {
					// Fail! Notify....
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// Have a valid playlist?
					if (currentPlaylist != null) {
						// Yes!
						// Fetch the resources from Android.....
						Resources resources = getResources();
						if (resources != null) {
							// Create an expander.....
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// Each resource id defaults to 0 when its extra is missing, and
								// getStringArray throws for an id that does not exist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.folder = currentPlaylist.folder;
								expander.source = currentPlaylist.source;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked again after expanding, since a cancel can arrive on the main thread
				// while expand runs.
				if (expander != null && expander.isCancelled()) {
					// Cancelled...
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Playlist successfully created?
					if (playlist != null) {
						expandedPlaylist = playlist;
						setStatus(PlaylistStatus.EXPANDED);

						// The service gets the playlist from before expansion; the expanded one
						// goes to lastPlaylist and the broadcast.
						AudioService.onPlaylistExpanded(currentPlaylist);
						playlist = expandedPlaylist;
						if (playlist != null) {
							Intent broadcastEvent = new Intent();
							broadcastEvent.setAction(Audio194601_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later ACTION_SAVE writes the
							// expanded version.
							lastPlaylist = playlist;
							broadcastEvent.putExtra(Audio194601_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastEvent);
						}

						// Save if asked to.....
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Fail! Notify....
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	// Set to true when PlaylistManager receives a request to cancel.
	private volatile boolean cancelled;

	/**
	 * Called when the PlaylistManager is started.
	 * @param intent The Intent supplied to Context.startService(Intent), as
	 *        given. This may be null if the service is being restarted after
	 *        its process has gone away, and it had previously returned anything
	 *        except START_STICKY_COMPATIBILITY.
	 * @param flags Additional data about this start request. Currently either
	 *        0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
	 * @param startId A unique integer representing this specific request to
	 *        start. Use with stopSelfResult(int).
	 * @return The return value indicates what semantics the system should use
	 *        for the service's current started state. It may be one of the
	 *        constants associated with the START_CONTINUATION_MASK bits.
	 * @see android.app.Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if PlaylistManager was launched with a request to cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				// Set on the main thread before the intent is queued, so the current request and
				// queued ones see it when they check the flag.
				cancelled = true;
			// If Loader or Expander are in the process, notify them as well
			// that an abort was requested....
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy also cancels any active loader or expander.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
