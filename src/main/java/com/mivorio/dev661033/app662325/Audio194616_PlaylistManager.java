/*
 * Runs playlist load, expand and save requests as a queued background service and reports each
 * outcome through local broadcasts. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a
 * time on the worker thread. CANCEL is acted on in onStartCommand instead, so it flags the current
 * loader or expander at once rather than waiting in the queue. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE requests read, so a LOAD must succeed before
 * either has anything to act on. Each load, expand or save request writes its PlaylistStatus to a
 * volatile field and to shared preferences, and the static readStatus and is* helpers read the
 * persisted copy so other components can poll progress.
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

public class Audio194616_PlaylistManager extends IntentService {

    /**
     * Process-local broadcaster for all result and error intents; it is null until onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Besides prefixing action strings, this value is the name of the SharedPreferences file that
     * holds the persisted status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager";

    /**
     * The trailing dot lets receivers build full broadcast actions, for example the prefix
     * followed by "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Extra keys use their own prefix, which differs from the action prefix, so senders must use
     * these constants rather than building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio194616_PlaylistManager() {
        super("Audio194616_PlaylistManager");
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra.
     */
    private final static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
     * however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio194616_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return serviceIntent;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns null and leaves the status unchanged when the loader reports cancellation or
     * failure. Otherwise it checks age: with maxAge 86,400,000 and a timestamp two days old, age
     * is 172,800,000, so the status becomes STALE and null is returned. A timestamp in the future
     * (negative age) is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The reference time is taken before loading starts, so age is measured from when
                // the request began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // do nothing
                } else {
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as the shared playlist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported separately from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // NB this can be used as a "getStatus" method
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the status that setStatus persisted, so it works from any component without a
        // running service. It returns UNKNOWN when no status has been stored yet. valueOf relies
        // on the stored string being an enum name, which setStatus guarantees by writing name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(ACTION_PREFIX, 0);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * The in-memory field is updated first because broadcastError reads status, not the
     * preference. commit writes synchronously, so the helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        status = updatedStatus;
        SharedPreferences pref = getSharedPreferences(ACTION_PREFIX, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", updatedStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Hands the current playlist from one request to the next. Being static, it outlives each
     * service instance, which stops itself once its queue is empty.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. If either is missing, or save throws
     * IOException, saved stays false and the method ends with ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which stage failed.
     * Callers must call setStatus before this. The file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These helpers report the last persisted status, not live service state.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio194616_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio194616_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio194616_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // IntentService calls onCreate before handling any intent, so broadcastManager is always
        // set before use.
        super.onCreate();
        // Perform startup duties
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Perform shutdown duties
        if (status != PlaylistStatus.SAVING) {
            // A loader is left alone while the status is SAVING. Otherwise a pending or running
            // load is marked cancelled through its state field. An active expander is cancelled in
            // every case.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // buildLoadIntent always supplies 0 here. Only intents built elsewhere without
                // this extra fall back to the one-day default.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // The cancelled flag is never reset, so once a CANCEL reaches this instance,
                    // every later LOAD it handles reports CANCELLED_LOADING. A cancelled expander
                    // left from an earlier EXPAND has the same effect.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the playlist here is what gives later EXPAND and SAVE
                                // requests something to work on.
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // This branch covers stale, missing, unreadable, failed and
                            // loader-cancelled loads. The status extra lets receivers tell them
                            // apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is read once, so a concurrent setSharedPlaylist call does
                // not change which playlist this request expands.
                final Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist result = null;
                    // Each id must name a string-array resource. The 0 default is not a valid
                    // resource id, so getStringArray would throw for any id the sender omits.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: a null file name passes the empty-string test, so saving is
                    // attempted, and savePlaylist then reports ERROR_SAVING. An empty name
                    // disables saving.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    // A cancel received before expansion starts ends the request here, skipping
                    // the later broadcasts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // store existing info
                                    expander.folder = playlist.folder;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;

                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during addTracks takes precedence over any result
                    // already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion snapshot, and the shared
                            // playlist is replaced with the result just after.
                            AudioService.onPlaylistExpanded(playlist);
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The saved playlist is the expanded one. If saving fails, the status
                            // ends as ERROR_SAVING even though PLAYLIST_EXPANDED has already been
                            // sent.
                            if (saveAfterExpanding) {
                                savePlaylist(result, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set yet, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and it sets
                // ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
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
        // The superclass still queues every intent, including CANCEL, whose handler in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
