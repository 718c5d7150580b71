/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static status helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field. Expansion and saving read that field as their
 * input, so a load or setCurrentPlaylist must come before either. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194603_PlaylistManager extends IntentService {
    /**
     * Shared root for the action names and the preferences file name; getActionPrefix exposes it
     * with a trailing dot.
     */
    private static final String ACTION_BASE = "com.mivorio.dev661033.app662325.Audio194603.PlaylistManager";
    // actions handled by this service
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    // actions broadcast when processing is complete
    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    // broadcast when processing fails or is cancelled
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    // extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.extra";
    /**
     * The filename names the file in LOAD, EXPAND and SAVE requests. It is echoed back in loaded,
     * not-loaded and saved broadcasts, and in error broadcasts when it is not null.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * Milliseconds a loaded file may age before it counts as stale; zero turns the check off, and
     * a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    // preferences
    private static final String PREFS_NAME = ACTION_BASE;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * getter and setter; EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and these fields carry progress and cancellation between them.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;
    /**
     * Set by a cancel intent and not reset in this class, so a later LOAD or EXPAND on the same
     * instance that passes its input checks ends cancelled.
     */
    private volatile boolean isCancelled;

    public Audio194603_PlaylistManager() {
        super("Audio194603_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Max age 0 skips the staleness test in loadPlaylist, so any file that loads is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio194603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the status stored by setPlaylistStatus, so it works from any component even while no
     * service instance exists; with nothing stored it returns UNKNOWN. A stored name must match a
     * PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus getPlaylistStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( (settings != null) && (settings.contains(PREF_STATUS)) ) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio194603_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent so cancellation takes effect at once instead
        // of waiting behind queued work. The cancel intent still goes to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                isCancelled = true;
                if (currentLoader != null) {
                    currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (currentExpander != null) {
                    currentExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file being written is not marked cancelled; the
        // expander is cancelled whatever the status.
        if (currentStatus != PlaylistStatus.SAVING) {
            if (currentLoader != null && (currentLoader.isPending() || currentLoader.isRunning())) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (currentExpander != null && (currentExpander.isPending() || currentExpander.isRunning())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setPlaylistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and wins over any result, so a
                    // playlist built just before a cancel is dropped and an error is broadcast
                    // instead.
                    if (isCancelled || (currentLoader != null && currentLoader.isCancelled())
                        || (currentExpander != null && currentExpander.isCancelled())) {
                        setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // No playlist was built; the broadcast carries currentStatus, such as
                        // STALE or NOT_FOUND, to say why.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setPlaylistStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Expansion starts from the playlist last loaded or set; with none, it fails at
                // once with neither filename nor ID in the error broadcast.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;
                } else {
                    setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a filename other than the empty string; savePlaylist still
                // turns a null filename into ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (isCancelled) {
                    playlist = null;
                    setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the original's id and title, and the lines below
                        // copy its folder, source, shuffle and repeat modes before tracks are
                        // added.
                        currentExpander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (currentExpander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            currentExpander.folder = original.folder;
                            currentExpander.source = original.source;
                            currentExpander.shuffleMode = original.shuffleMode;
                            currentExpander.repeatMode = original.repeatMode;
                            playlist = currentExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked before the result, so a cancel during addTracks or build discards the
                // expanded playlist.
                if (currentExpander != null && currentExpander.isCancelled()) {
                    setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setPlaylistStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the original playlist; the broadcast that follows
                    // replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(original);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setPlaylistStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads synchronously through a new loader stored in currentLoader, where cancel requests can
     * reach it. The clock is read before loading and compared with the file's timestamp. For
     * example, with maxAge one day (86,400,000 ms) and a file two days old, the difference of
     * 172,800,000 exceeds it, so the status becomes STALE and null is returned. If the loader
     * reports cancelled or failed, null is returned and the caller's status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                currentLoader.load(this, filename);
                if (! currentLoader.isCancelled() && ! currentLoader.hasFailed()) {
                    final long timeSinceLastModified = now - currentLoader.timestamp;
                    // a last modified time in the future counts as stale too
                    if (maxAge > 0 && (timeSinceLastModified < 0 || timeSinceLastModified > maxAge)) {
                        setPlaylistStatus(PlaylistStatus.STALE);
                    }  else {
                        playlist = currentLoader.build(this);
                        setPlaylistStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; other I/O errors become
                // ERROR_LOADING.
                setPlaylistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending so a receiver calling getCurrentPlaylist sees the new
            // playlist; the intent carries only the filename and ID.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Used by every failure and cancellation path; currentStatus tells receivers which case
     * occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the stored status is in place before any broadcast that
     * follows.
     */
    private void setPlaylistStatus(PlaylistStatus status) {
        currentStatus = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Wraps the playlist in a new loader kept in currentLoader and writes it to filename, then
     * sets SAVED and broadcasts. A null playlist, a null or empty filename, or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setPlaylistStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistLoader(playlist);
            if (currentLoader == null) {
                return;
            }
            try {
                currentLoader.save(this, filename);
                setPlaylistStatus(PlaylistStatus.SAVED);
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
        setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
