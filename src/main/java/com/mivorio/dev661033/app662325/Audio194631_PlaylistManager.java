/*
 * Runs playlist loading, track expansion and saving on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a playlist
 * file, checks its age and publishes the result as the static shared playlist. An EXPAND builds a
 * larger playlist from that shared one plus string-array resources, and may then save it. A SAVE
 * writes the shared playlist to a file. Every phase change goes through setStatus, which also
 * persists the status to private preferences so the static isLoading, isSaving and isExpanding
 * queries can read it from any context, while a CANCEL is acted on at once in onStartCommand.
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

public class Audio194631_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it so
     * receivers outside the class can match them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194631.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Preference file holding the last status under PREF_KEY_STATUS; it outlives the service
     * instance, so a status read after the service stops shows the last phase reached.
     */
    private static final String PREF_FILE = "com.mivorio.dev661033.app662325.Audio194631.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";

    /**
     * One day in milliseconds, applied to a LOAD intent that carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static so a playlist published by one intent is still there for a later EXPAND or SAVE
     * intent, and for package code through the getter and setter.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;



    /**
     * Written by the worker thread and touched from onStartCommand and onDestroy on the main
     * thread to cancel work in progress; volatile keeps both threads seeing the current object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches; nothing
     * here clears it.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the built playlist only when the loader finishes uncancelled, without failure, and
     * the file is new enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the caller's LOADING status when the loader was cancelled or failed
     * without throwing. The loader is stored in the field so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The difference between when loading began and loader.timestamp measures how
                    // old the file is. Example: with maxAgeMillis 86400000 and a timestamp
                    // 90000000 ms before the start, the difference exceeds the limit and the
                    // result is STALE.
                    long loadDurationMillis = loadStartTime - loader.timestamp;
                    // A max age of zero or less skips the check entirely; a negative difference,
                    // meaning a timestamp after the start, counts as stale.
                    if (maxAgeMillis <= 0 || loadDurationMillis >= 0 && loadDurationMillis <= maxAgeMillis) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can hear of a playlist that is then reported as
                        // cancelled and never made shared.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setSharedPlaylist(Playlist newSharedPlaylist) {
        sharedPlaylist = newSharedPlaylist;
    }

    /**
     * Writes the playlist through a loader wrapping it and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy sees this status and
        // leaves the write running rather than marking the loader cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saveIntent = new Intent();
                saveIntent.setAction(Audio194631_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(Audio194631_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(saveIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The field serves this instance, while the preference copy serves the static queries; commit
     * writes synchronously, so the stored value is current before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expansion builds a playlist and may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a max age of zero, which turns off the staleness check, so the file loads however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audio194631_PlaylistManager() {
        super("Audio194631_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a write
        // is not cut short; an unfinished expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets its starting status before
     * any work, so status readers see the operation as in progress from the start.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        Intent returnIntent;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename fails at once, before any loader is created.
            if(filenameToLoad == null || "".equals(filenameToLoad)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameToLoad, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillis);

            // A CANCEL can arrive during the load; this check turns a null result caused by
            // cancellation into CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
            if(cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameToLoad, null);
                return;
            }

            if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {
                    returnIntent = new Intent();
                    returnIntent.setAction(Audio194631_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist replaces the shared one only on success, so a later
                    // EXPAND or SAVE works on it.
                    Audio194631_PlaylistManager.setSharedPlaylist(loadedPlaylist);
                    returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_FILENAME,
                            filenameToLoad);
                    returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_PLAYLIST_ID,
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(returnIntent);
                }
            } else {
                returnIntent = new Intent();
                returnIntent.setAction(Audio194631_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or still LOADING when the loader failed without an exception.
                returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_STATUS, status.name());
                returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_FILENAME, filenameToLoad);
                broadcastManager.sendBroadcast(returnIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already published by a LOAD or through setSharedPlaylist.
            Playlist loadedPlaylist = getSharedPlaylist();

            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String loadedPlaylistId = loadedPlaylist.id;
            // Each id names a string array resource; an absent extra gives 0, so callers supply
            // all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set savePlaylist
            // still runs and reports ERROR_SAVING.
            final boolean shouldSaveAfterExpanding =
                    (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {

                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the folder, source, shuffle mode and repeat
                        // mode of the one it grows from.
                        expander.folder = loadedPlaylist.folder;
                        expander.source = loadedPlaylist.source;
                        expander.shuffleMode = loadedPlaylist.shuffleMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, since a CANCEL on the main thread can cancel the expander
            // while tracks are being added.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; the expanded one
                // becomes shared just below.
                AudioService.onPlaylistExpanded(loadedPlaylist);

                if (expandedPlaylist != null) {
                    returnIntent = new Intent();
                    returnIntent.setAction(Audio194631_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setSharedPlaylist(expandedPlaylist);
                    returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(returnIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before PLAYLIST_SAVED or an error, and status moves on from EXPANDED to SAVED or
                // ERROR_SAVING.
                if (shouldSaveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
            // shared playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist loadedPlaylist = Audio194631_PlaylistManager.getSharedPlaylist();
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which phase
     * failed; the filename and playlist id are added only when known.
     */
    private void broadcastError(String saveFilename, String loadedPlaylistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(Audio194631_PlaylistManager.BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_STATUS, status.name());
        if (saveFilename != null) {
            returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_FILENAME,
                    saveFilename);
        }
        if (loadedPlaylistId != null) {
            returnIntent.putExtra(Audio194631_PlaylistManager.EXTRA_PLAYLIST_ID,
                    loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(returnIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop regardless of intents still
                // queued behind the current one.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
