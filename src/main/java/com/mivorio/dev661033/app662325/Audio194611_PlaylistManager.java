/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in a private shared-preferences file, so the static readStatus, isLoading,
 * isSaving and isExpanding helpers can query progress from any context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * one of them only has something to work on after a successful LOAD or EXPAND. Cancellation
 * arrives through onStartCommand, which flags the running loader or expander before the queued
 * CANCEL intent itself reaches onHandleIntent.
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

public class Audio194611_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share ACTION_PREFIX while extras use PACKAGE_PREFIX, so the two key
     * families never collide; getActionPrefix exposes only the former.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194611.PlaylistManager.";
    private static final String PACKAGE_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
    /**
     * Read as a long; a value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";

    /**
     * The status is stored in this file under PREF_STATUS as the enum constant's name.
     */
    public static final String PLAYLIST_STATUS_PREFS_FILENAME = "com.mivorio.dev661033.app662325.Audio194611.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so a playlist loaded by one request stays available to later EXPAND and SAVE
     * requests and to getCurrentPlaylist, even after this service instance is destroyed and a new
     * one started.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted value; broadcastError copies it into EXTRA_STATUS, so every caller
     * sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string must be a PlaylistStatus
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; without the extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent newLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio194611_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audio194611_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the loader field for
        // the write in progress.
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
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once; broadcastError adds the filename
                // extra only when it is non-null, so an empty name is still sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins over a result, so a playlist
                    // loaded after a CANCEL is dropped and currentPlaylist stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with status still
                        // LOADING when the loader failed without an exception; EXTRA_STATUS lets
                        // receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so later reassignments of the static field do not change the
                // source used for this expansion.
                Playlist src = currentPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String srcPlaylistId = src.id;
                    // Each id defaults to 0 and must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise.
                    final int dstFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int dstTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int dstDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int dstTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String dstFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives save == true, since
                    // !"".equals(null) is true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(dstFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist dst = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is stored in the field before building so
                            // onStartCommand or onDestroy can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(dstFilesResId);
                                String[] titles = res.getStringArray(dstTitlesResId);
                                String[] descriptions = res.getStringArray(dstDescriptionsResId);
                                String[] trackTypes = res.getStringArray(dstTrackTypesResId);

                                // The expanded playlist takes the folder, source, shuffle and
                                // repeat settings of the source playlist.
                                expander.folder = src.folder;
                                expander.source = src.source;
                                expander.shuffleMode = src.shuffleMode;
                                expander.repeatMode = src.repeatMode;
                                dst = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during the build wins even when dst was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (dst != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the source playlist, before
                        // currentPlaylist is replaced by dst.
                        AudioService.onPlaylistExpanded(src);
                        if (dst != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = dst;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, dst.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save happens after the EXPANDED broadcast, so receivers see that
                        // first and then SAVED or ERROR, with status moving EXPANDED, SAVING,
                        // SAVED.
                        if (save) {
                            savePlaylist(dst, dstFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whatever the last LOAD or EXPAND left in currentPlaylist; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Age is measured from the load start back to the stored timestamp. Example: maxAgeMs 86400000
     * and a timestamp 25 hours earlier give age 90000000, which is above the limit, so the result
     * is null with status STALE. A timestamp later than the start gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String url, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.load(this, url);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = started - loader.timestamp;

                    // a stored playlist older than maxAgeMs is not used
                    if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist that was actually
                        // built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }

    /**
     * The early return after a successful write skips the error path, so a null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String dstFilename) {
        if (playlist != null && dstFilename != null && !"".equals(dstFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so the cancel paths in onStartCommand and onDestroy now
            // target this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, dstFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, dstFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(dstFilename, null);
    }

    /**
     * EXTRA_STATUS carries the current status field, so the broadcast reflects the last setStatus
     * call.
     */
    private void broadcastError(String filename, String srcPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (srcPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * broadcast that follows each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
