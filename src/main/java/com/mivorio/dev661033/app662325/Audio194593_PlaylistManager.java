/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, while cancel requests take effect at once in onStartCommand on the main thread.
 * The playlist being worked on sits in a static field shared with other code through
 * getCurrentPlaylist and setCurrentPlaylist: a load replaces it, an expand reads it and replaces
 * it with a longer copy, and a save writes it to a file. Each step writes its PlaylistStatus to a
 * volatile field and to shared preferences, so the static is* helpers can query progress without a
 * service instance. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status as extras. An expand only works after a successful load or setCurrentPlaylist call;
 * otherwise it fails with ERROR_EXPANDING.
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
 * Loads, expands and saves playlists in the background and reports progress through local broadcasts.
 */
public class Audio194593_PlaylistManager extends IntentService {

    /**
     * Used for both request actions and broadcast names; getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194593.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.extra.";

    /**
     * Name of the private preferences file; the status is stored in it under PREF_STATUS as the
     * enum constant's name.
     */
    private static final String PREF_PREFIX = "com.mivorio.dev661033.app662325.Audio194593.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * When a load intent lacks this extra, onHandleIntent uses one day (24 * 60 * 60 * 1000 =
     * 86,400,000 ms) as the maximum age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives a single service instance and can be read by the static accessors
     * from any component in the process.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it to false once it is set.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy cancel it on the main thread while the worker
     * thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the persisted value; broadcasts read this field, so setStatus must run before each
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio194593_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Audio194593_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit intent that targets this service, with ACTION_LOAD selecting the load branch of
        // onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio194593_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // a max age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist stored in <code>filename</code>. Returns null when loading was cancelled or failed,
     * when the file is missing or unreadable, or when it is older than <code>maxAge</code> (a non-positive
     * <code>maxAge</code> accepts any age); the status is updated accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load; for
                // example, a timestamp 90,000 ms old with maxAge 60,000 gives STALE, and a
                // timestamp in the future (age below 0) is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves result null without changing the status, so
                // the caller still sees LOADING and decides on cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here; the caller sets currentPlaylist
                    // and broadcasts afterwards.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Values are only ever written through status.name(), so valueOf maps them back; a
                // string that matches no constant would make valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                if (false) {
                    throw new IOException();
                }
                // On success the method returns after broadcasting SAVED with the filename; an
                // IOException falls through to the ERROR_SAVING path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_SAVED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in other components sees the new status
        // before the broadcast that follows goes out.
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor writer = prefs.edit();
            if (writer != null) {
                writer.putString(PREF_STATUS, status.name());
                writer.commit();
            }
        }
    }

    /**
     * Common setup for failure broadcasts
     */
    private void broadcastError(String filename, String playlistId) {
        // Reports the status already stored in the field, so callers set the specific error status
        // first.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field; after the process dies
     * mid-operation they still report the last status that was written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left to finish, while a pending or running load is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the incoming load, expand, save or cancel intent; nothing is done when null
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Checked before the null test because a cancelled load also returns null;
                    // this order reports CANCELLED_LOADING instead of a plain not-loaded result.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        // Covers stale, missing and unreadable files, and the status extra tells
                        // them apart; a loader that failed without an exception leaves LOADING
                        // here.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // A local snapshot of the static field, used throughout the expansion.
                Playlist original = currentPlaylist;
                boolean save = false;
                String filename = null;
                String playlistId = null;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = original.id;
                    // All four resource ids are needed to read the parallel string arrays below;
                    // each one defaults to 0 when its extra is missing.
                    int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is only requested for a non-empty filename; a null filename still
                    // passes this test, and savePlaylist later turns it into ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion starts aborts here without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the original's id and title, copies its
                            // folder, source, shuffle and repeat modes, and then appends tracks
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] fileArray = res.getStringArray(fileIds);
                                String[] titleArray = res.getStringArray(titleIds);
                                String[] descArray = res.getStringArray(descriptionIds);
                                String[] typeArray = res.getStringArray(trackTypeIds);
                                expander.folder = original.folder;
                                expander.source = original.source;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                expanded = expander.addTracks(fileArray, titleArray, descArray, typeArray).build();
                            }
                        }
                    }
                }
                // Checked after build, so a cancel that lands during expansion throws the result
                // away even when one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (expanded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before receivers are told its
                            // id.
                            currentPlaylist = expanded;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // Saving comes after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; when none is, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancellation immediately, before the intent is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so it can flag the worker's current loader or expander
                // while onHandleIntent is still busy.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels the expander and any loader
                // that is not saving.
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, which does
        // nothing further for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

}
