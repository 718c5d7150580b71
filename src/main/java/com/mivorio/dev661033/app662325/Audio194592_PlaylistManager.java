/*
 * Runs playlist work on a background worker: loading a playlist file with an optional age limit,
 * expanding the in-memory playlist with tracks from string-array resources, saving it to a file,
 * and cancelling work in progress. Each step records its progress as a PlaylistStatus, kept both
 * in a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from other components. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status. The static currentPlaylist links the actions: a load or
 * an expand replaces it, and expand and save act on whatever it holds, so one of them (or
 * setCurrentPlaylist) must come first.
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
 *
 * Helper service to load, expand and save playlists
 *
 */
public class Audio194592_PlaylistManager
    extends IntentService
{
    /**
     * action to load a playlist. extras:
     *      {@link #EXTRA_FILENAME} Filename of playlist
     *      {@link #EXTRA_MAX_AGE_MILLISECS} Age past which cached copy will not be used. Default 24 hours
     *
     * Broadcast load {@link #BROADCAST_PLAYLIST_LOADED} or not loaded {@link #BROADCAST_PLAYLIST_NOT_LOADED} on completion.
     * Possible failure {@link #BROADCAST_ERROR}
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.action.LOAD";

    /**
     * Expands currentPlaylist with tracks read from the four string arrays named by the *_RES_ID
     * extras, then saves to EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.action.EXPAND";
    /**
     * A missing resource-id extra reads as 0, and that value is passed straight to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    /** Maximum age in milliseconds of a cached {@link Playlist}; older copies are treated as stale */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    /** Value of {@link Playlist#id} */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent for a missing filename, a failed save, a cancelled load or expand, and a failed expand,
     * with whichever of filename and playlist id is known.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.broadcast.ERROR";
    /** Playlist has been loaded from local cache */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Playlist could not be loaded from local cache */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist has been expanded in memory */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Playlist has been saved from memory to file */
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Cancels any loading or expanding in progress and stops the service */
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.action.CANCEL";

    /** So we can get at the last loaded or expanded playlist from anywhere in this app instance */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are written by onHandleIntent on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread, hence volatile. The loader is reused for
     * both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value most recently persisted by setStatus; broadcastError reports this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, which Android runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Loads a playlist from the local file. A copy older than maxAgeMillis is reported as stale.
     *
     * @param filename Name of the playlist file
     * @param maxAgeMillis Maximum age of the file, or 0 for no limit
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The time is sampled before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status; onHandleIntent
            // then reports cancellation, or sends NOT_LOADED with status LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return playlist;
            }
            long fileTs = this.loader.timestamp;
            long age = now - fileTs;
            // fresh enough?
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The playlist is only built after it passes the age check, and AudioService is told
            // before any broadcast goes out.
            playlist = this.loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last status stored by the service
     * @param context
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those used in setStatus. The stored
        // string must be a PlaylistStatus constant name, otherwise valueOf throws
        // IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194592.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast string starts with this prefix; the extras use a shorter
        // prefix without "Audio194592".
        return "com.mivorio.dev661033.app662325.Audio194592.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without binding to the
        // service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Can be called statically by clients checking loading status
     * @param context
     * @return true while loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Can be called statically by clients checking save status
     * @param context
     * @return true while saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio194592_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check. This differs from the 24-hour default that
        // onHandleIntent applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Saves the given playlist to the local file
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
        // broadcast, whose filename may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing this.loader means a later cancel targets this save loader, although
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // The SAVED broadcast carries only the filename and no playlist id.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated and the value is written with the synchronous commit(), so a static
     * readStatus call made right afterwards sees it. Callers set the status before broadcastError
     * because that method reports the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194592.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the {@link #BROADCAST_ERROR} status to the client
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so the reported value is whatever setStatus last
        // stored.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public Audio194592_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio194592_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled. Only a load that is running or pending
        // is stopped, together with any active expander.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order, on its worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is the 24-hour default used when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                // no filename given?
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send error broadcast
                    broadcastError(filename, null);
                    return;
                }
                // load from the local file
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // early exit if cancelled
                if (cancelled || (this.loader != null && this.loader.isCancelled() || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means NOT_FOUND, STALE, ERROR_LOADING or a failed loader; that
                // status travels in EXTRA_STATUS.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field; expanding works on this instance even if
                // the field is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // read resource ids from extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrives in time skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id and title from the current playlist, and
                            // then its folder, source, shuffle and repeat modes. Its tracks come
                            // only from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.folder = playlist.folder;
                                this.expander.source = playlist.source;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // if cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // if success
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast expanded
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so the save below
                            // and any later save intent write the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // save?
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so clients see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the null-playlist check there
                // may still turn it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including the cancel intent,
        // which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
