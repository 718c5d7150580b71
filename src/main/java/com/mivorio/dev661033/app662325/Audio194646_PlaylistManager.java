/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so the static helpers can
 * answer status questions without a service instance. A playlist that loads or expands is kept in
 * a static field, and the expand and save actions read it from there, so they have nothing to work
 * on until a load has succeeded. Cancel requests are acted on in onStartCommand on the main
 * thread, which flags the active loader or expander.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio194646_PlaylistManager extends IntentService {

    /**
     * Latest status passed to setStatus. It is read by broadcastError and onDestroy, and it is
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Loader from the most recent load or save. savePlaylist replaces it, and the cancel paths
     * change its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander from the most recent expand request, kept in a field so a cancel on the main thread
     * can reach it while it is building.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives this service instance. A successful load or expand sets it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions for intents sent to this service. Every result broadcast carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that holds the persisted status under PREFS_STATUS_KEY.
     */
    public static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager";
    public static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. Without this
     * extra, onHandleIntent defaults to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio194646_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio194646_PlaylistManager() {
        super("Audio194646_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so any component with a context can call it. It returns UNKNOWN
     * when nothing has been stored yet. The stored string is always a constant name written by
     * setStatus, which lets valueOf resolve it.
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which
     * lack the Audio194646 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app662325.Audio194646.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is ready before any call to onHandleIntent.
        broadcaster =
            android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is handled here because onStartCommand runs at once on the main thread,
            // while onHandleIntent would see it only after the current request finished. The
            // intent still goes to super, so it is queued and later reaches onHandleIntent, which
            // ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so an ongoing save is not marked cancelled. Outside
        // SAVING, a pending or running loader is cancelled, and so is any pending or running
        // expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent An Intent describing the service action to perform
     *
     * Performs the action requested by the caller by invoking the
     * appropriate application method
     *
     * Creates a result Intent in the default category, with any extra
     * information attached, and broadcasts it using LocalBroadcastManager
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoading reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist data = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over a loaded result: the data is discarded and an
                    // error is broadcast with status CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (data != null) {
                        if (data != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(data);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, data.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // EXTRA_STATUS carries the status that loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier load or expand.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Intent result = null;
                    Playlist data = null;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an id such as the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. If the flag is set, savePlaylist
                    // then rejects the null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so a cancel in onStartCommand
                            // can reach it mid-build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the folder, source, shuffle mode and
                                // repeat mode of the current one.
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                data = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during the build wins over any data the build produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (data != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist that was current before expansion, while
                        // data becomes the new current playlist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (data != null) {
                            result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(data);
                            result.putExtra(EXTRA_PLAYLIST_ID, data.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // Saving happens within the same request, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(data, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh enough. Status is set to FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING depending on the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist data = null;
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000,
                    // so the playlist is FRESH. A timestamp in the future gives a negative age and
                    // STALE, unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The playlist is built and handed to AudioService only in the fresh case.
                        data = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(data);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return data;
    }

    private void savePlaylist(Playlist data, String filename) {
        if (data == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy, seeing SAVING, leaves this loader uncancelled.
            loader = new Playlist.PlaylistLoader(data);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called from other components sees the new value as
     * soon as this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is the current status, so callers set the status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }
}
