/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome as a
 * local broadcast. Each request first writes a PlaylistStatus to shared preferences, so other
 * components can query progress through the static readStatus helpers without binding to the
 * service. Load reads a file through Playlist.PlaylistLoader and rejects it when it is older than
 * the requested maximum age. Expand builds a new playlist from the current one plus tracks from
 * four string-array resources, and can save the result afterwards. Save writes the current
 * playlist. A cancel intent is seen in onStartCommand on the main thread, where it flags the
 * loader and expander so the running request ends as cancelled.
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

public class Audio194609_PlaylistManager extends IntentService
{
  private static final String	LOG_TAG = "Audio194609_PlaylistManager";

  static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194609.PlaylistManager.";

  /**
   * Shared preferences file holding the status string under the key "STATUS".
   */
  private static final String FILE_NAME = "com.mivorio.dev661033.app662325.Audio194609.PlaylistManager";

  /**
   * Static so it outlives each service instance; set by a successful load or expand, and read by
   * expand and save.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand reads it on the main thread while onHandleIntent replaces it
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent and never cleared, so it stays true for every later request this
   * instance handles.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last status written, sent as EXTRA_STATUS in error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio194609_PlaylistManager()
  {
    // The log tag doubles as the name of the worker thread.
    super(LOG_TAG);
  }

  /**
   * Returns UNKNOWN when the preferences or the key are absent; a stored name that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(FILE_NAME, 0);
    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                                   PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING)
            ||  (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING)
            ||  (status == PlaylistStatus.EXPANDING));
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return (currentPlaylist);
  }

  public static String actionPrefix()
  {
    return (ACTION_PREFIX);
  }

  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";

  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Updates the field and the preferences together; commit writes synchronously, so a readStatus
   * call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(FILE_NAME, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sets the maximum age to 0, which loadPlaylist treats as accepting a playlist file of any age.
   */
  static Intent loadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio194609_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
        if ((filename == null)  ||  "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // The load is judged cancelled if the flag is set or either worker reports cancellation;
          // the expander checked here may be left over from an earlier expand in the same
          // instance.
          if (cancelled
          || ((loader != null) && loader.isCancelled())
          || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              result.putExtra(EXTRA_FILENAME, filename);
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(result);
            }
          }
          else
          {
            // No playlist and no cancellation: status is whatever loadPlaylist left, such as
            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed without
            // throwing.
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(result);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expanding needs a current playlist; without one, the request ends as ERROR_EXPANDING
        // with no playlist id in the broadcast.
        Playlist basePlaylist = currentPlaylist;
        String playlistId = null;
        if (basePlaylist != null)
        {
          playlistId = basePlaylist.id;
          playlist = null;
          // Resource ids default to 0, so callers must supply all four arrays for getStringArray
          // to find them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean save =
            ! "".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so a cancel intent arriving while tracks are added can stop this
              // expander.
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist inherits folder, source, shuffle and repeat settings from
                // the base playlist.
                expander.folder = basePlaylist.folder;
                expander.source = basePlaylist.source;
                expander.shuffleMode = basePlaylist.shuffleMode;
                expander.repeatMode = basePlaylist.repeatMode;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the base playlist before currentPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(basePlaylist);
            if (playlist != null)
            {
              Intent result = new Intent();
              result.setAction(BROADCAST_PLAYLIST_EXPANDED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(result);
            }
            // Saving overwrites the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
            if (save)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so cancellation reaches a request
    // already running on the worker thread; the cancel intent itself is still queued and does
    // nothing there.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    return (super.onStartCommand(intent, flags, startId));
  }

  /**
   * The time is taken before loading, so the age is measured from when the request began. Example:
   * a maximum of 86,400,000 ms and a file stamped 90,000,000 ms earlier gives STALE; a timestamp
   * later than now gives a negative age, which is STALE unless the maximum is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (! loader.isCancelled() && ! loader.hasFailed())
        {
          long fileAgeMillis = now - loader.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis <= 0)
          ||  ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis)))
          {
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
   * Wraps the playlist in a loader stored in the field, which onDestroy leaves alone while the
   * status is SAVING. A null playlist, a null or empty filename, or an IOException all end in
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean ok = false;
    Playlist playlistToWrite = playlist;
    String filenameToWrite = filename;
    if ((playlistToWrite != null)
    &&  (filenameToWrite != null)
    &&  ! "".equals(filenameToWrite))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlistToWrite);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filenameToWrite);
        setStatus(PlaylistStatus.SAVED);
        ok = true;
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (! ok)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filenameToWrite, null);
    }
  }

  /**
   * Reads the status field, so callers set the status first; filename and playlist id are added
   * only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager must exist before any request is handled, since every outcome is
    // broadcast through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled, so the write can finish; an expander that is running or
    // pending is always cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isRunning()  ||  loader.isPending())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if (expander.isRunning()  ||  expander.isPending())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

}
