/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) on an IntentService worker thread and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readers (readStatus and the is... helpers) can query progress from other components
 * without a service instance. The active playlist lives in a static field that LOAD and EXPAND
 * replace and SAVE reads. CANCEL is caught in onStartCommand on the main thread; it flags the
 * running loader or expander so the worker-thread handler sees the cancellation when its current
 * step returns.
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

public class Audio194579_PlaylistManager extends IntentService
{
      /**
       * Static, so it is shared by every instance of this service and outlives any one instance;
       * it is written by setCurrentPlaylist, a successful LOAD and a successful EXPAND.
       */
      private static Playlist currentPlaylist;

      /**
       * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
       * broadcastError and the not-loaded broadcast copy its name, so it must be set before they
       * run.
       */
      private volatile PlaylistStatus status;

      private LocalBroadcastManager localBroadcastManager;

      /**
       * Written on the worker thread by loadPlaylist and savePlaylist, read and cancelled on the
       * main thread by onStartCommand and onDestroy.
       */
      private volatile Playlist.PlaylistLoader loader;

      private volatile Playlist.PlaylistExpander expander;

      /**
       * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND
       * handled by the same instance also ends as cancelled.
       */
      private volatile boolean cancelled;

      public Audio194579_PlaylistManager()
      {
        // The name passed to IntentService names its worker thread.
        super("Audio194579_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
      }

      /**
       * With a max age of 0, loadPlaylist skips the age check and accepts any saved timestamp; an
       * intent without this extra falls back to a 24-hour limit (86,400,000 ms) in onHandleIntent.
       */
      static Intent createLoadIntent(Context context, String filename)
      {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.LOAD", null, context, Audio194579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
      }

      /**
       * Returns null on cancellation, loader failure, a stale file or an I/O error; only the stale
       * and error paths change the status, so a cancelled or failed load leaves it at LOADING for
       * the caller to handle.
       */
      private Playlist loadPlaylist(String filename, long maxAgeMillis)
      {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
          try
          {
            // The time is taken before the load, so the age is measured from when the request
            // started, not from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed())
            {
              return playlist;
            }
            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives age
            // 90,000,000, which is over the limit and marks the playlist STALE; a timestamp in the
            // future gives a negative age and is also rejected.
            long age = now - loader.timestamp;
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
              return null;
            }

            // AudioService is told about the new playlist before onHandleIntent checks for
            // cancellation and before the static field is replaced.
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

          }
          catch(FileNotFoundException e)
          {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch(IOException e)
          {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }

        return playlist;
      }

      /**
       * Reads the status last stored by setStatus, so it reflects the most recent step of
       * whichever instance ran last, or UNKNOWN if nothing was ever stored.
       */
      static PlaylistStatus readStatus(ContextWrapper context)
      {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
          // Enum.valueOf throws IllegalArgumentException if the stored string does not name a
          // PlaylistStatus constant.
          result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
      }

      public static String getActionPrefix()
      {
        return "com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.";
      }

      static void setCurrentPlaylist(Playlist playlist)
      {
        currentPlaylist = playlist;
      }

      private void savePlaylist(Playlist playlist, String filename)
      {
        // Rejects a null playlist and a null or empty name up front with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this save loader; onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
          return;
        }

        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(intent);
        }
        catch(IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }

      /**
       * Updates the field and the stored preference together; commit writes synchronously, so a
       * readStatus call made right after this returns already sees the new value.
       */
      private void setStatus(PlaylistStatus status)
      {
          this.status = status;

          SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager", Context.MODE_PRIVATE);
          if (null != prefs)
          {
              SharedPreferences.Editor editor = prefs.edit();
              if (null != editor)
              {
                  editor.putString("STATUS", status.name());
                  editor.commit();
              }
          }
      }

      /**
       * The broadcast carries the current status field, so each caller sets the failure status
       * first; filename and playlist id are added only when not null.
       */
      private void broadcastError(String filename, String playlistId)
      {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
            if (filename != null)
            {
              intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
            }

            if (playlistId != null)
            {
              intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            localBroadcastManager.sendBroadcast(intent);
      }

      static Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      }

      static boolean isExpanding(ContextWrapper context)
      {
        return readStatus(context) == PlaylistStatus.EXPANDING;
      }

      static boolean isLoadingOrExpanding(ContextWrapper context)
      {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
      }

      static boolean isSavingOrExpanding(ContextWrapper context)
      {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
      }

      @Override
      public void onCreate()
      {
        super.onCreate();
        // Obtained here because every broadcast path in onHandleIntent and savePlaylist depends on
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
      }

      @Override
      public void onDestroy()
      {
        // While saving, the loader is left alone so the file write can finish, but an active
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING)  // Allow playlist saving process to complete
        {
          if ((loader != null) && (loader.isPending() || loader.isRunning()))
          {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
          expander.cancel();
        }
        super.onDestroy();
      }

      @Override
      protected void onHandleIntent(Intent intent)
      {
        if (intent != null)
        {
          String action = intent.getAction();
          if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.LOAD".equals(action))
          {
            // Stored before validation, so isLoadingOrExpanding reports true from this point until
            // a later status replaces it.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is 24 hours; createLoadIntent sends 0, which turns the
            // age check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
              return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, so a cancel that arrives during the load
            // replaces whatever status loadPlaylist stored with CANCELLED_LOADING.
            if ((cancelled) ||
                ((loader != null) && (loader.isCancelled())) ||
                ((expander != null) && (expander.isCancelled())))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
              return;
            }

            // A null result without cancellation covers stale, missing, failed and unreadable
            // files; receivers tell them apart by the status extra.
            if (playlist == null)
            {
              Intent result = new Intent();
              result.setAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              result.addCategory("android.intent.category.DEFAULT");
              result.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
              result.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
              localBroadcastManager.sendBroadcast(result);
              return;
            }

            if (playlist != null)
            {
              Intent result = new Intent();
              result.setAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_LOADED");
              result.addCategory("android.intent.category.DEFAULT");
              // The static playlist is replaced only on success, so a failed load keeps the
              // previous playlist available to EXPAND and SAVE.
              currentPlaylist = playlist;
              result.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
              result.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcastManager.sendBroadcast(result);
            }
          }
          else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.EXPAND".equals(action))
          {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static field, read once so the rest of this branch works on one
            // playlist even if the static field changes.
            Playlist currentPlaylist = Audio194579_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null)
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
              return;
            }
            Playlist expanded = null;
            String playlistId = currentPlaylist.id;

            // Each resource id defaults to 0 when the extra is missing and is passed to
            // getStringArray unchanged.
            int filesResourceId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandedFilename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
            boolean doSave = false;
            // A null filename still passes the empty-string test; in that case savePlaylist
            // rejects it with ERROR_SAVING.
            if ((!"".equals(expandedFilename)) && (intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            {
              doSave = true;
            }
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
              return;
            }
            else
            {
              if (currentPlaylist != null)
              {
                Resources res = getResources();
                if (res != null)
                {
                  // The expander starts from the current playlist's id and title and copies its
                  // folder, source, shuffle and repeat modes, so the expanded playlist keeps those
                  // settings.
                  expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                  if (expander != null)
                  {
                    String[] filesList = res.getStringArray(filesResourceId);
                    String[] titlesList = res.getStringArray(titlesResourceId);
                    String[] descriptionsList = res.getStringArray(descriptionsResourceId);
                    String[] trackTypesList = res.getStringArray(trackTypesResourceId);
                    expander.folder = currentPlaylist.folder;
                    expander.source = currentPlaylist.source;
                    expander.shuffleMode = currentPlaylist.shuffleMode;
                    expander.repeatMode = currentPlaylist.repeatMode;
                    expanded = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                  }
                }
              }
            }
            // Checked after addTracks and build return, so a cancel that arrives while tracks are
            // being added ends as CANCELLED_EXPANDING even if a playlist was built.
            if ((expander != null) &&
                (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }

            if (expanded != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the playlist as it was before expansion; the static field is
              // switched to the expanded one only afterwards.
              AudioService.onPlaylistExpanded(currentPlaylist);
              Intent result = new Intent();
              result.setAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              result.addCategory("android.intent.category.DEFAULT");
              Audio194579_PlaylistManager.currentPlaylist = expanded;
              result.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              localBroadcastManager.sendBroadcast(result);

              // Saving happens after the expanded broadcast, so receivers see EXPANDED first and
              // then SAVED or an error.
              if (doSave)
              {
                savePlaylist(expanded, expandedFilename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }

          }
          else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.SAVE".equals(action))
          {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if the current
            // playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio194579_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));
          }
          else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.CANCEL".equals(action))
          {
            // Cancellation is handled in onStartCommand
          }

        }

      }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId)
      {
        // Handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only reach CANCEL after the running job finished.
        if ((intent != null) && ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
        // The CANCEL intent is still passed on and queued, and its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
      }
}
