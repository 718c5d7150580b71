/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus is recorded in shared
 * preferences so other components can poll it through readStatus and the is... helpers. A load
 * puts the built playlist into the static currentPlaylist. Expand builds a larger playlist on top
 * of it from four string-array resources and can save it straight away, while save writes
 * currentPlaylist to a named file. A cancel is caught in onStartCommand on the main thread, where
 * it can flag the loader and expander the worker is still running.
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

public class Audio194614_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ string starts with the prefix returned by getActionPrefix; the first four name
     * incoming requests and the rest name outgoing broadcasts.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The EXTRA_ keys use a prefix without Audio194614, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Created in onCreate; every result intent goes through it, so results are delivered only to
     * receivers registered with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and not reset in this class; the worker checks it after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with setCurrent and
     * getCurrent; expand and save work on whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and every save, so during a save it holds the loader built in
     * savePlaylist, not the last loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";
    /**
     * Mirrors the value setStatus last wrote to preferences; broadcastError reads this field, so
     * the status must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio194614_PlaylistManager()
    {
        super("Audio194614_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, loader refers to the loader that is writing the file, so it is not marked
        // cancelled; a running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            // If the loader is still busy, cancel it
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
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
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file may be up to 86400000 ms (24 hours) old;
                // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Null and empty names are rejected before any file access with ERROR_LOADING; a
                // null name also leaves the filename out of the error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Cancellation is checked only after the load returns, so a playlist already
                    // built is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without a cancel; the status
                            // extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // if the loader failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a loaded or set playlist; without one, the error broadcast
                // carries neither a filename nor an id.
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist playlist = null;
                    String playlistId = currentPlaylist.id;
                    // A missing resource extra defaults to 0, which getStringArray in
                    // expandPlaylist rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, so the
                    // extra is read and savePlaylist later ends in ERROR_SAVING; only an empty
                    // string rules out saving.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;

                    // The cancel flag is checked before any resources are read, and this branch
                    // returns without building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlist = expandPlaylist (filesResId, titlesResId, descriptionsResId, trackTypesResId);
                        }
                    }

                    // An expander cancelled from onStartCommand or onDestroy while addTracks ran
                    // takes precedence over any playlist that was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives currentPlaylist as it was before this expansion;
                        // the expanded playlist replaces it a few lines below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after EXPANDED has been broadcast, and it moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist (playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so this is where a
        // cancel can reach a load or expansion already in progress on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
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
        // The cancel intent is still queued afterwards, which is why onHandleIntent accepts
        // ACTION_CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrent (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that any instance last stored; a missing key gives UNKNOWN, and a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains(STATUS_TAG))
        {
            stat = PlaylistStatus.valueOf(preferences.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        // Load the file and reject it if it is older than the allowed age
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try
        {
            if (loader != null)
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING and returns null;
                // onHandleIntent tells the two cases apart through isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less skips the check. Example: with the default 86400000
                    // and a timestamp one hour back, age is 3600000 and the playlist is FRESH; a
                    // timestamp in the future gives a negative age and is STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Builds a new playlist under the current one's id and title, copies its folder, source,
     * shuffle and repeat modes, and passes four string-array resources to addTracks.
     */
    private Playlist expandPlaylist (int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Resources resources = getResources();
        Playlist playlist = null;

        expander = new Playlist.PlaylistExpander (currentPlaylist.id, currentPlaylist.title);
        if (expander != null)
        {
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

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; anything else goes straight to
     * ERROR_SAVING without touching a file.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist for writing, and onDestroy relies on this to
            // leave a save alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * Sends ACTION_PLAYLIST_ERROR with the current status name; the filename and id are added only
     * when non-null, so receivers must allow for their absence.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before any
     * following broadcast goes out and before readStatus in another component reads it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS_TAG, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrent()
    {
        return currentPlaylist;
    }

    /**
     * Passes a max age of 0, so a load started this way accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio194614_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ constant, including the broadcast ones, but not the
     * EXTRA_ keys.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app662325.Audio194614.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here, so this is true while a playlist is either being read or
     * being expanded.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status rather than the field, so it works from any context, even when no
     * service instance exists.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
