/*
 * Runs playlist load, expand and save jobs off the main thread and reports each outcome through
 * local broadcasts. Callers start the service with an action intent. onHandleIntent dispatches on
 * the action, records progress in a persisted status, and on success stores the result in the
 * static currentPlaylist, which the expand and save jobs then read. Loading and saving go through
 * a Playlist.PlaylistLoader and expansion through a Playlist.PlaylistExpander. Both are kept in
 * fields so that a cancel intent or onDestroy on the main thread can mark them cancelled while the
 * worker is busy. Other components query progress through the static status readers, which read
 * the same preferences that setStatus writes.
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
 * As an IntentService, queued intents reach onHandleIntent one at a time on a single worker
 * thread, while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields
 * below carry state between those threads.
 */
public class Audio194565_PlaylistManager extends IntentService {
    /**
     * The action strings and the broadcast names share the prefix returned by getActionPrefix; the
     * extra keys below use a shorter prefix without the Audio194565 segment.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras carried by outgoing broadcasts: the status name that explains an error or miss, and
     * the id of the playlist involved.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194565.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance of the service and read by the static accessors; the load and
     * expand jobs replace it on success, and the save job writes it out.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status set by this instance; setStatus mirrors it into preferences, and onDestroy reads
     * it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent in onStartCommand and never cleared here, so it stays true for the
     * remaining intents this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current loader, which also serves as the saver in savePlaylist; it is kept
     * reachable so cancellation from the main thread can set its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio194565_PlaylistManager() {
        super("Audio194565_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the age check in loadPlaylist
     * so any readable playlist is accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed. The status set here tells these cases apart, except that a cancelled or failed
     * load keeps the status the caller set before. On success, AudioService is told about the new
     * playlist before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age runs from the timestamp the loader read to the start of this load.
                    // For example, startTime 10000 and timestamp 4000 give an age of 6000, which
                    // is stale for a maximum age of 5000 but accepted for 0 or 7000.
                    long age = startTime - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Reads the status that setStatus persisted, so any component holding a ContextWrapper can
     * query it, and returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the in-memory field first, then writes the name with commit, which returns only
     * after the write finishes, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so setStatus must be called before this; the
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component without a reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return PlaylistStatus.SAVING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, because every job path ends in a broadcast
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, since loader then holds the saver; pending or
        // running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles one queued intent on the worker thread; each branch sets an in-progress status
        // first, so the static readers see the job before it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always sets 0 instead.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;

                boolean validFilename = filename != null && !"".equals(filename);

                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast
                // before any loader is created.
                if (!validFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMS);

                // Cancellation takes precedence over the load result, and an expander cancelled
                // during an earlier intent in this instance also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist that was not cancelled is reported as not loaded, with the
                    // status from loadPlaylist as the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader failed.
                    if (playlist == null) {
                        Intent intentError = new Intent();
                        intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra(EXTRA_STATUS, status.name());
                        intentError.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentError);
                    } else {
                        if (playlist != null) {
                            Intent intentSuccess = new Intent();
                            intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intentSuccess.putExtra(EXTRA_FILENAME, filename);
                            intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentSuccess);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename;
                String playlistId;
                boolean saveAfterExpanding;
                Playlist playlist = null;
                // Expansion builds on the playlist last loaded or expanded; with none, the job
                // fails with ERROR_EXPANDING and an error broadcast that carries neither filename
                // nor id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistId = source.id;
                    // Missing resource id extras fall back to 0, which names no resource, so the
                    // caller must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source id and title and copies its
                                // folder, source, shuffle and repeat mode, then adds the four
                                // parallel arrays of new tracks.
                                expander = new Playlist.PlaylistExpander(source.id,
                                        source.title);
                                if (expander != null) {
                                    final String[] filesArray = resources
                                            .getStringArray(filesResId);
                                    final String[] titlesArray = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptionsArray = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = resources
                                            .getStringArray(trackTypesResId);
                                    expander.folder = source.folder;
                                    expander.source = source.source;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;
                                    playlist = expander
                                            .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // When no expander was created, the null playlist is reported as
                    // ERROR_EXPANDING; a cancelled expander overrides any playlist it built.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, and currentPlaylist is
                            // swapped to the expanded one just after.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {
                                Intent intentSuccess = new Intent();
                                intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentSuccess);
                            }
                            // A follow-up save moves the status from EXPANDED to SAVING and then
                            // to SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before validation, so an invalid request briefly shows SAVING
                // until savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it and stores that loader in the
     * field so cancellation can reach it. Success sends PLAYLIST_SAVED with the filename and
     * returns early, while invalid input or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean validParameters = playlist != null
                && filename != null && !"".equals(filename);
        if (validParameters) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
            if (saver == null) {
                return;
            } else {
                loader = saver;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even while intents are queued,
                // which leads to onDestroy and its own cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the preferences name plus a dot, which is the common prefix of the action and
     * broadcast strings; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return SHARED_PREFS_NAME + ".";
    }
}
