/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step also writes a status value to private
 * shared preferences, so other components can poll progress through readStatus and the isX helpers
 * without a reference to the service. A successfully loaded or expanded playlist is kept in a
 * static field, which later expand and save requests read, so a load or setCurrentPlaylist call
 * must come before either of them. Cancel requests are caught in onStartCommand on the main
 * thread, and the worker checks the flags they set once its current step returns.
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

public class Audio194604_PlaylistManager extends IntentService
{
    /**
     * Names the preferences file that holds the status; STATUS_KEY is the only key this class
     * writes to it.
     */
    private static final String  SHARED_PREFS_NAME                    = "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager";
    private static final String  PACKAGE_PREFIX                       = "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.";
    /**
     * Extra keys use this prefix, while actions and broadcast names use PACKAGE_PREFIX, so
     * receivers must read extras with this prefix and not the one getPackagePrefix returns.
     */
    private static final String  EXTRA_PREFIX                         = "com.mivorio.dev661033.app662325.PlaylistManager.";
    private static final String  ACTION_LOAD                          = PACKAGE_PREFIX + "action.LOAD";
    private static final String  ACTION_SAVE                          = PACKAGE_PREFIX + "action.SAVE";
    private static final String  ACTION_EXPAND                        = PACKAGE_PREFIX + "action.EXPAND";
    private static final String  ACTION_CANCEL                        = PACKAGE_PREFIX + "action.CANCEL";
    private static final String  EXTRA_FILENAME                       = EXTRA_PREFIX + "extra.FILENAME";
    private static final String  EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String  EXTRA_STATUS                         = EXTRA_PREFIX + "extra.STATUS";
    private static final String  EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String  EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String  EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String  EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check; when the extra is absent, onHandleIntent
     * uses 86400000 ms, which is 24 hours.
     */
    private static final String  EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String  EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String  BROADCAST_ERROR                      = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String  BROADCAST_PLAYLIST_LOADED            = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String  BROADCAST_PLAYLIST_NOT_LOADED        = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String  BROADCAST_PLAYLIST_EXPANDED          = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String  BROADCAST_PLAYLIST_SAVED             = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String  STATUS_KEY                           = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist                            = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the last value setStatus persisted.
     */
    private volatile PlaylistStatus                                   status                               = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and marked cancelled from the main thread in onStartCommand or
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader           = null;
    private volatile Playlist.PlaylistExpander playlistExpander       = null;
    /**
     * Set only in onStartCommand and never cleared, so for the rest of this instance's life a
     * later load reports CANCELLED_LOADING and a later expand stops before doing any work.
     */
    private volatile boolean                                          cancelled                            = false;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager                                     broadcastManager;

    public Audio194604_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio194604_PlaylistManager");
    }

    /**
     * Sets max age to 0, so a load started with this intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio194604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a stale file, a missing file, an I/O error, a cancel or a loader failure. On
     * success it persists FRESH. A cancel or a failure without an exception writes no status here,
     * so the caller's LOADING value stays in place. Example: timestamp 1000, now 5000 and maxAge
     * 3000 give an age of 4000, which exceeds 3000, so the result is STALE and null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
                {
                    final long age = now - this.playlistLoader.timestamp;
                    // A negative age means the stored timestamp is later than now, and it is also
                    // treated as stale when a max age applies.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        errorStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        playlist = this.playlistLoader.build(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN serves as the "no error" marker, so the success and cancel paths write
            // nothing here.
            if (errorStatus != PlaylistStatus.UNKNOWN)
            {
                this.setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Needs only a context, so it works from any component in the app. valueOf needs the stored
     * text to match a constant name exactly, and setStatus stores name(), so the values it writes
     * read back correctly.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the same text as PACKAGE_PREFIX, which prefixes action and broadcast names but not
     * extra keys.
     */
    public static String getPackagePrefix()
    {
        return "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.";
    }

    /**
     * Seeds the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio194604_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and an
     * error broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and only a
     * successful save sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = null;
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers call setStatus first so that the
     * broadcast reports the right reason. A null filename or id is left out of the intent and not
     * sent as null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);

    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Based only on the last persisted status, not on whether this service is actually running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status shows a load or an expansion in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts here because it may end with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled, but a save in progress is left to finish
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null)
            if(this.playlistLoader.isPending() || this.playlistLoader.isRunning())
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whenever it is running or pending, regardless of any save in
        // progress.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
        this.playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so intents are handled strictly in arrival order and never
     * overlap.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String action;
        Playlist playlist     = null;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                long maxAge;
                // LOADING is persisted before the filename is checked, so even an empty filename
                // passes through LOADING before ending in ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, and an expander
                    // cancelled by an earlier request also counts.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                    {
                        // This overwrites whatever status loadPlaylist persisted, including FRESH.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers can call getCurrentPlaylist at once.
                                Audio194604_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;

                // EXPANDING is persisted before the current playlist is checked, so a missing
                // playlist still passes through it.
                this.setStatus(PlaylistStatus.EXPANDING);
                playlist = Audio194604_PlaylistManager.currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // The resource ids default to 0, so callers must supply all four for the
                    // getStringArray calls below to find arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveExpandedPlaylist =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The return skips the result handling below, so nothing else is broadcast for
                    // this request.
                    if (this.cancelled)
                    {
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        expandedPlaylist = null;
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            final String[] filesArray;
                            final String[] titlesArray;
                            final String[] descriptionsArray;
                            final String[] trackTypesArray;
                            // The expander starts from the current playlist's id and title and
                            // then copies its folder, source, shuffle and repeat settings.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null)
                            {
                                filesArray = resources.getStringArray(filesResId);

                                titlesArray = resources.getStringArray(titlesResId);

                                descriptionsArray = resources.getStringArray(descriptionsResId);

                                trackTypesArray = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.folder = playlist.folder;
                                this.playlistExpander.source = playlist.source;
                                this.playlistExpander.shuffleMode = playlist.shuffleMode;
                                this.playlistExpander.repeatMode = playlist.repeatMode;

                                // The four arrays are passed together; the expander builds the new
                                // playlist from them.
                                expandedPlaylist =
                                        this.playlistExpander
                                                .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                .build();
                            }
                        }
                    }

                    // Catches a cancel that onStartCommand made while addTracks or build was
                    // running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // This call receives the playlist read at the start of the request;
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is stored before the broadcast, for the same
                            // reason as after a load.
                            Audio194604_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);

                        }
                        // The save runs after the EXPANDED broadcast, so listeners see the status
                        // move on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded or set, and the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING and sends
                // an error broadcast.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio194604_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Marks the active loader and expander directly so that the worker's checks after
            // load, addTracks and build see the cancel.
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            this.stopSelf();
        }
        // The cancel intent is still passed to the superclass, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
