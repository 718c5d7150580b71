/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and writes each progress step to
 * SharedPreferences so other components can poll it through readStatus and the isX helpers.
 * onHandleIntent picks a branch by action. Load reads a file through a PlaylistLoader and checks
 * how old it is. Expand builds a new playlist from string-array resources on top of the current
 * one, and save writes the current playlist to a file. Results go out as local broadcasts carrying
 * the status name, file name and playlist id, while cancel requests are handled in onStartCommand
 * on the main thread, even when the worker is busy.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio194633_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast path uses it, so no broadcast can be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared by the load, expand and save
     * branches and by the static getter and setter; the worker thread replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so later load or expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus constant name.
     */
    public static final String PREFS_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.action.SAVE";
    /**
     * Acted on only in onStartCommand; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio194633_PlaylistManager() {
        super("Audio194633_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylistFile accept the file however old it is; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged
     * when the loader reports cancellation or failure. For example, with maxAge 86,400,000 and a
     * file stamped 90,000,000 ms ago, age exceeds the limit and the result is STALE. A negative
     * age, meaning a timestamp in the future, is also stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {
        // Stored in the field before loading so that a cancel request can mark it CANCELLED
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader == null) {
            return pl;
        }
        try {
            // Taken before the load, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Loading failed or was cancelled
                return pl;    // null
            }
            long age = now - loader.timestamp;
            if (maxAgeMillisecs <= 0 ||
                    (age >= 0 && age <= maxAgeMillisecs)) {
                // The playlist is built only when fresh, and AudioService is told before the
                // caller checks for cancellation.
                pl = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys, which
     * lack the "Audio194633." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app662325.Audio194633.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails straight away with ERROR_SAVING. On success
     * the status becomes SAVED and the file name is broadcast, while an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; onDestroy does not cancel it while status is SAVING, so a save
        // in progress is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // Let UI know we're finished
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(i);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Callers set the status before broadcastError, because that broadcast reads the status field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(PREFS_STATUS, newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the new value by
        // the time the following broadcast is sent.
        prefsEditor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless a save is in progress; an
        // active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * NOTE: Don't stopSelf() as this is handled automatically!
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so nothing is broadcast and the status is unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is one day, 86,400,000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Do real work
            Playlist playlist = loadPlaylistFile(fileName, maxAge);

            // Checked after the load returns. A playlist that loaded in time is still dropped and
            // currentPlaylist is kept, even though AudioService.onPlaylistLoaded was already
            // called inside loadPlaylistFile.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist == null) {
                // Broadcast failure here
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
                // throwing.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
                return;
            }

            // Do final stuff
            if (playlist != null) {
                // Let UI know we're finished
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, fileName);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always builds on the current playlist; if nothing has been loaded or set,
            // it fails with ERROR_EXPANDING.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;

            // Each id defaults to 0. Resources.getStringArray throws NotFoundException for an
            // invalid id, so callers must supply all four arrays.
            int filesResId = intent.getIntExtra(Audio194633_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio194633_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio194633_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio194633_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this check. If save-after is requested, savePlaylist then
            // rejects the null name and reports ERROR_SAVING after a successful expand.
            boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            // Do real work
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist takes its id, title, folder, source and shuffle and repeat
                    // modes from the old one, and the resource arrays become its tracks.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.folder = oldPlaylist.folder;
                        expander.source = oldPlaylist.source;
                        expander.shuffleMode = oldPlaylist.shuffleMode;
                        expander.repeatMode = oldPlaylist.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Do final stuff
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the old playlist, before currentPlaylist is switched to
                // the expanded one.
                AudioService.onPlaylistExpanded(oldPlaylist);

                if (playlist != null) {
                    // Let UI know we're finished
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds, and a null playlist fails with ERROR_SAVING
            // inside savePlaylist.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Every error broadcast carries the current status, but the file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component even when this service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, since expanding counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
