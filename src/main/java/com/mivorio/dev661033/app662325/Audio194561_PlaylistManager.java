/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus, isLoading,
 * isSaving and isExpanding. The loaded or expanded playlist is kept in a static field that the
 * expand and save actions then work from, so a load must succeed before they have anything to use.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander while the worker is still busy.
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

public class Audio194561_PlaylistManager extends IntentService {
  // Intent actions for this service and their extra data
  static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.action.LOAD";
  /**
   * The filename extras for load, expand, save and the outgoing broadcasts all use the same key
   * string, so one filename value is read back under any of these names.
   */
  static final String EXTRA_LOAD_PLAYLIST_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
  static final String EXTRA_LOAD_PLAYLIST_MAX_AGE = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.action.EXPAND";
  static final String EXTRA_EXPAND_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_EXPAND_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_EXPAND_PLAYLIST_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
  static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.action.SAVE";
  static final String EXTRA_SAVE_PLAYLIST_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
  static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.action.CANCEL";

  // Intent broadcasts from this service and their extra data
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";

  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread; the same holds for loader, expander and cancelled.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent, and nothing in this class resets it, so any later load or expand
   * handled by the same instance is reported as cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio194561_PlaylistManager() {
    super("Audio194561_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio194561_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
        Audio194561_PlaylistManager.class);
    intent.putExtra(Audio194561_PlaylistManager.EXTRA_LOAD_PLAYLIST_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
    intent.putExtra(Audio194561_PlaylistManager.EXTRA_LOAD_PLAYLIST_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed; in the last two
   * cases no status is written here, so it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    long now;
    long age;
    Playlist playlist = null;
    PlaylistStatus status;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before loading, so time spent in load does not add to the computed
        // age.
        now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          age = now - loader.timestamp;
          // For example, with maxAge 86,400,000 and a timestamp 7,200,000 ms before now, the age
          // is 7,200,000 and the playlist is FRESH; a timestamp in the future gives a negative age
          // and is treated as STALE.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to
        // report NOT_FOUND rather than ERROR_LOADING.
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, giving UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    SharedPreferences preferences;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    preferences = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194561.PlaylistManager",
        Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      // The stored value is an enum name; valueOf throws IllegalArgumentException if the string
      // matches no PlaylistStatus constant.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    // Shared by every action and broadcast name in this class, but not by the extras keys, which
    // lack the Audio194561 segment.
    return "com.mivorio.dev661033.app662325.Audio194561.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast, before any file is touched.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      // Bad parameters
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set before the loader is replaced, so onDestroy finds this status and leaves the
    // save running.
    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVED);

    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Keeps the field and the persisted copy in step; broadcastError reads the field, so it must be
   * called after this.
   */
  private void setStatus(PlaylistStatus status) {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    this.status = status;
    preferences = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194561.PlaylistManager",
        Context.MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made right after this returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Filename and playlist id are added only when non-null, so receivers have to allow for either
   * extra being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status;
    status = readStatus(contextWrapper);
    // EXPANDING counts as loading here, and as saving in isSaving.
    return (status == PlaylistStatus.LOADING) | (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status;
    status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) | (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // On shutdown a running or pending load is marked cancelled unless a save is in progress, and
    // an active expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      // Cancel the playlist loading, unless the playlist is being saved
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_LOAD_PLAYLIST_FILENAME);
        // Without the extra the max age defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
        // createLoadIntent always sets 0 instead.
        final long maxAge = intent.getLongExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE, 24 * 60 * 60 * 1000L);
        Playlist playlist = null;
        Intent result;
        if (filename == null || "".equals(filename)) {
          // Bad parameters
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // A cancel from onStartCommand can show up through the flag or through the loader's or
          // expander's own state, so all three are checked.
          if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast goes out, so receivers
                // calling getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(result);
              }
            } else {
              result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
              // ERROR_LOADING, or LOADING if the loader failed or was cancelled.
              result.putExtra(EXTRA_STATUS, status.name());
              result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
              broadcastManager.sendBroadcast(result);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          // Nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basePlaylist.id;
        // Missing resource ids default to 0, which getStringArray rejects with
        // Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_EXPAND_PLAYLIST_FILENAME);
        // A null filename passes this test, so saving is still attempted and savePlaylist then
        // records ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        } else if (basePlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            expander =
                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The expanded playlist keeps the folder, source, shuffle and repeat settings of the
              // playlist it was built from.
              expander.folder = basePlaylist.folder;
              expander.shuffleMode = basePlaylist.shuffleMode;
              expander.source = basePlaylist.source;
              expander.repeatMode = basePlaylist.repeatMode;
              final Playlist.PlaylistExpander result = expander.addTracks(files, titles, descriptions, trackTypes);
              playlist = result.build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          Intent result;

          // AudioService is handed the base playlist, before the static field is switched to the
          // expanded one.
          AudioService.onPlaylistExpanded(basePlaylist);

          // Notify interested parties of the update
          if (playlist != null) {
            result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
          }

          // If asked to save the expanded playlist, try to do so now
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // The save works on whatever playlist the last successful load or expand left in the
        // static field.
        setStatus(PlaylistStatus.SAVING);
        final Playlist basePlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_SAVE_PLAYLIST_FILENAME);
        savePlaylist(basePlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    }
  }
  /**
   * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
   * cancel can reach the task the worker is running now.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Interrupt any tasks as soon as we can
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service
        stopSelf();
      }
    }
    // The super call still queues the cancel intent, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
