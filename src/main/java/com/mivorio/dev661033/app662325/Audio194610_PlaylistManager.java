/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent and reporting each outcome as a
 * LocalBroadcastManager broadcast. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding checks
 * can read progress from any context. A successful load or expand is kept in the static
 * currentPlaylist, which later expand and save requests work on, so an expand needs a playlist
 * already loaded or set through setCurrentPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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
 * Handles loading (from file), expanding, and saving of playlists.
 */
public class Audio194610_PlaylistManager extends IntentService {

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio194610_PlaylistManager() {
    super("Audio194610_PlaylistManager");
  }

	/**
	 * Name of the SharedPreferences file that holds the last status; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194610.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194610.PlaylistManager" + ".";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";
  private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager" + ".extra.";

  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Read as a long; zero or a negative value turns off the age check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String SHARED_PREF_STATUS = "STATUS";

  /**
   * Static so the playlist outlives a service instance: an IntentService stops once its queue
   * drains, and later expand and save requests still read this value.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
   * setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that starts this service to load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio194610_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Max age 0 turns off the staleness check, unlike the 24-hour default that onHandleIntent uses
    // when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
  }

  /**
   * Loads the playlist from the given file.
   *
   * @param filename
   * @param maxAgeMillis if greater than 0 and the file is older than this the playlist will not be loaded.
   * @return The playlist - or null if the load failed, was cancelled or the file is too old.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)   {
      try {
        // Taken before the file is read, so time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader was cancelled or failed without throwing, no status is set here, so it
        // stays LOADING and null is returned.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAge = now - loader.timestamp;
          // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000,
          // which exceeds the limit, so STALE is set and null returned; a negative age (timestamp
          // later than now) is also stale whenever a limit is set.
          if (maxAgeMillis > 0l && (fileAge < 0l || fileAge > maxAgeMillis)) {
            PlaylistStatus status = PlaylistStatus.STALE;
            setStatus(status);
            return null;
          }
          playlist = loader.build(this);
          PlaylistStatus status = PlaylistStatus.FRESH;
          setStatus(status);
          // AudioService is told here, before any broadcast; currentPlaylist itself is replaced
          // later in onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e1) {
        // A missing file becomes NOT_FOUND rather than an error; onHandleIntent then sends the
        // not-loaded broadcast carrying this status.
        PlaylistStatus status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      }
      catch (IOException e) {
        e.printStackTrace();
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    return playlist;
  }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when setStatus never stored a value; valueOf throws IllegalArgumentException
	 * if the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(SHARED_PREF_STATUS)) {
        String status = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(status);
      }
    }
		return result;
	}


  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

  /*
   * Returns true if the Playlist Manager is currently saving or expanding the playlist.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome path in onHandleIntent and savePlaylist sends through this manager, so it
		// must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				PlaylistStatus status = PlaylistStatus.LOADING;
				setStatus(status);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86400000 ms (24 hour) default applies only when the extra is missing;
        // createLoadIntent always sends 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty file name ends here with ERROR_LOADING; for null, the error broadcast
        // carries no file name extra.
        if (filename == null || "".equals(filename)) {
          status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
        }

				final Playlist result = loadPlaylist(filename, maxAge);

        // Checked after loading because onStartCommand can cancel while loadPlaylist runs; the
        // expander test also catches an expander cancelled during an earlier expand in this
        // instance.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
        }

        if (result != null) {
          if (result != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on success, so a failed or stale load leaves the
            // previous playlist in place.
            currentPlaylist = result;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Uses the field rather than the local status, so receivers get what loadPlaylist set:
          // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed or stopped without
          // an exception.
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        PlaylistStatus status = PlaylistStatus.EXPANDING;
				setStatus(status);

        // Copied to a local so the rest of this branch works on one playlist even if
        // currentPlaylist is reassigned meanwhile.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          status = PlaylistStatus.ERROR_EXPANDING;
          setStatus(status);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlistToExpand.id;

        // Missing IDs default to 0, which names no resource, so getStringArray below throws
        // Resources.NotFoundException; callers must supply all four arrays.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String namedFile = intent.getStringExtra(EXTRA_FILENAME);

        boolean savePlaylist = false;
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(namedFile)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
				Playlist result = null;

        if (cancelled) {
          status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistToExpand.id);
					return;
        }
        else if (playlistToExpand != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
              String[] filepaths = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist keeps the original's folder, source, shuffle and repeat
              // settings; only the tracks come from the resource arrays.
              expander.folder = playlistToExpand.folder;
              expander.source = playlistToExpand.source;
              expander.shuffleMode = playlistToExpand.shuffleMode;
              expander.repeatMode = playlistToExpand.repeatMode;
              result = expander.addTracks(filepaths, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives while addTracks or build runs is detected here and overrides any
        // result.
        if (expander != null && expander.isCancelled()) {
          status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
          return;
        }

				if (result != null) {
          status = PlaylistStatus.EXPANDED;
					setStatus(status);
          AudioService.onPlaylistExpanded(playlistToExpand);
          if( result != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Immediately switch to the expanded version.
            currentPlaylist = result;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Runs after currentPlaylist is switched and the expanded broadcast is sent, so the file
          // holds the expanded tracks.
          if (savePlaylist) {
						savePlaylist(result, namedFile);
					}
        }
        else {
          status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
        }
      }
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				PlaylistStatus status = PlaylistStatus.SAVING;
				setStatus(status);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
      }
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach the job
		// onHandleIntent is running at that moment.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // If there is nothing to cancel the new command will still be queued to ensure it is processed but this will result in nothing.
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
			stopSelf();
    }
    return super.onStartCommand(intent,flags,startId);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, a null or empty file name, or an IOException from save all fall through
		// to ERROR_SAVING below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
      // Stored in the shared loader field, which is why onDestroy does not cancel the loader while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlistToSave);
      if (loader == null) {
        return;
      }
      try {
				loader.save(this, filename);
				PlaylistStatus status = PlaylistStatus.SAVED;
				setStatus(status);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

    // commit writes synchronously, so a getStatus call made after setStatus returns sees the new
    // value.
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHARED_PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it first; the file name and playlist id
		// are added only when not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);

	}

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
