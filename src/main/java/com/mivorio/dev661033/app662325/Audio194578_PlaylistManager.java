/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers without binding to the service. The playlist being worked on is held in a static
 * field shared across service instances: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out. CANCEL is acted on in onStartCommand on the main thread, which flags the loader
 * and expander objects the worker is using.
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

public class Audio194578_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; it is replaced only after a non-cancelled load
     * or expansion that produced a playlist, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    // set by onStartCommand() on the main thread and read by the worker thread.
    private volatile boolean cancelled = false; 
    /**
     * Mirrors the last value written to preferences; onDestroy reads it to decide whether the
     * loader may be cancelled, and broadcastError copies its name into each error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Holds the loader for both loading and saving; the main thread reads it in onStartCommand and
     * onDestroy to flag it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Created in onCreate, so every method that broadcasts depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager = null;
    
    /**
     * Common prefix of the action and broadcast strings this service uses.
     */
    public static String getActionPrefix() { return "com.mivorio.dev661033.app662325.Audio194578.PlaylistManager."; }
    
    public Audio194578_PlaylistManager()
    {
        super("Audio194578_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent whose maximum age is 0, which makes loadPlaylist skip the staleness
     * check; an intent without that extra falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.LOAD", null, context, Audio194578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the named file with a new PlaylistLoader and returns the built playlist, or null when
     * loading was cancelled, failed, found too old or threw. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a loader that reports cancelled or failed without throwing leaves the status
     * the caller set, LOADING. The loader is stored in the field before load() so a CANCEL
     * arriving during load() can flag it.
     */
    private Playlist loadPlaylist(String filename, long timeoutMilliSecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load(), so the age is measured from when loading
                // started, not from after the file was read.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                
                // nothing is returned if the loader was cancelled or failed
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long age = now - playlistLoader.timestamp;
                    
                    // A timeout of 0 or less disables the check, and a negative age, meaning a
                    // saved timestamp in the future, also counts as stale. Example: with a limit
                    // of 86400000 and a timestamp 90000000 ms before now, the age of 90000000
                    // exceeds the limit, so STALE is set and null returned.
                    if ((timeoutMilliSecs > 0) && ((age < 0L) || (age > timeoutMilliSecs)))
                    {
                        // playlist is too old, do not load it.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // before the PLAYLIST_LOADED broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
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
        
        return playlist;
    }
    
    /**
     * Returns the status last stored by setStatus, or UNKNOWN if none has been stored; any
     * component with a Context can call it, whether or not the service is running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                String statusString =
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the file through a PlaylistLoader built around it, then sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename,
     * or an IOException during save falls through to ERROR_SAVING and an error broadcast that
     * carries the filename, which may be null.
     */
    private void savePlaylist(Playlist _currentPlaylist, String filename)
    {
        if ((_currentPlaylist != null) && (filename != null) && !"".equals(filename))
        {
            // set SAVING here as well, the expand action calls this without it.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a CANCEL during saving flags this saving loader, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(_currentPlaylist);
            
            if (playlistLoader != null)
            {                
                boolean ok = false;
                
                try
                {
                    ok = false;
                    playlistLoader.save(this, filename);
                    ok = true;
                }
                catch (IOException e)
                {
                    ok = false;
                    e.printStackTrace();
                }
                    
                if (ok)
                {
                    setStatus(PlaylistStatus.SAVED);
                    // announce that saving has finished successfully
                    Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                        filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path below, which every other outcome of this
                    // method reaches.
                    return;
                }
            }
            else
            {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING); 
        broadcastError(filename, null);
    }

    /**
     * Set the status field and the corresponding preferences entry, which is
     * read by {@link #readStatus(ContextWrapper)}.
     * 
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the stored status is already updated when a
                // broadcast that follows a setStatus call is sent and a receiver calls readStatus.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is taken from the field, so each caller sets the failure status just before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they report what the last job recorded even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process, so the broadcasts sent
        // here do not reach other apps.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel loading, if not in saving state.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the IntentService worker thread; queued intents are handled one at a time in
            // the order they were started.
            final String action = intent.getAction();
            
            if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
                // A missing extra gives a one-day limit, whereas createLoadIntent passes 0 to
                // accept any age.
                long timeoutMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, timeoutMilliSecs);

                    // Cancellation takes precedence over a result: a playlist already built is
                    // dropped, currentPlaylist is left unchanged and CANCELLED_LOADING is
                    // reported. The expander check covers an EXPAND this instance ran earlier.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // announce that loading has finished successfully
                            Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                                filename);
                            broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A null result without cancellation; the status extra says why, e.g.
                        // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
                        // without throwing.
                        final Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING); 
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.EXPAND".equals(action))
            {
                // The snapshot in thisPlaylist keeps the job working on one playlist even if
                // setCurrentPlaylist is called while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist thisPlaylist = currentPlaylist;

                if (thisPlaylist != null)
                {
                    final String playlistId = thisPlaylist.id;
                    // These four resource ids are passed together to addTracks; each defaults to 0
                    // when the extra is absent.
                    final int filesId =
                        intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId =
                        intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId =
                        intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId =
                        intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving then depends only on the flag,
                    // and savePlaylist rejects the null name with ERROR_SAVING.
                    final boolean save =
                        !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    // This catches a cancel that arrived before expansion started. That case sends
                    // its own error and ends there.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (thisPlaylist != null)
                    {
                        final Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // The expander starts from the old playlist's id and title, and
                            // folder, shuffle mode, source and repeat mode are copied to it below.
                            playlistExpander =
                                new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                            
                            if (playlistExpander != null)
                            {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                trackTypes = resources.getStringArray(trackTypesId);
                                // copy the state data from the original playlist
                                // to the new, expanded playlist. 
                                playlistExpander.folder = thisPlaylist.folder;
                                playlistExpander.shuffleMode = thisPlaylist.shuffleMode;
                                playlistExpander.source = thisPlaylist.source;
                                playlistExpander.repeatMode = thisPlaylist.repeatMode;
                                playlist =
                                    playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    
                    // A cancel during addTracks or build() is seen here; any playlist built is
                    // discarded and currentPlaylist keeps the old one.
                    if (    (playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The order is status, AudioService callback, broadcast, then the optional
                        // save, so a save's SAVING and SAVED states follow EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(thisPlaylist);
                        if (playlist != null)
                        {
                            // announce that expanding has finished successfully
                            final Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for example when getResources()
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; if nothing has been loaded
                // or expanded it is null and the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;

                savePlaylist(
                        playlist,
                        intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if (intent != null)
            {
                final String action = intent.getAction();
                
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect while a job is still running on the worker instead of waiting
                // behind it.
                if ("com.mivorio.dev661033.app662325.Audio194578.PlaylistManager.action.CANCEL".equals(action))
                {
                    cancelled = true;

                    if (playlistLoader != null)
                    {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    
                    if (playlistExpander != null)
                    {
                        playlistExpander.cancel();
                    }

                    // Stopping leads to onDestroy, which again cancels the expander if it is still
                    // running or pending.
                    stopSelf();
                }
            }

            // The CANCEL intent is still handed to IntentService, which queues it for
            // onHandleIntent, where it is ignored.
            final int rc = super.onStartCommand(intent, flags, startId);
            return rc;
        }
}
