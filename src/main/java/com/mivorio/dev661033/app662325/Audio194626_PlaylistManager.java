/*
 * IntentService that loads, saves and expands playlists on its worker thread, one queued intent at
 * a time, and reports each outcome with a local broadcast. Every step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so other components can poll
 * progress through readStatus and the is... helpers. A loaded or expanded playlist is kept in a
 * static field. SAVE and EXPAND work on that value, so a LOAD or a call to setSharedPlaylist must
 * come first. Cancellation arrives through onStartCommand on the main thread while onHandleIntent
 * may be busy; it marks the current loader and expander, which the worker checks after loading or
 * expanding.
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

public class Audio194626_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String LOAD_ACTION = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";

    private static final String MAX_AGE_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so other classes can open the same preferences file that setStatus writes
     * and readStatus reads.
     */
    static final String PLAYLIST_PREFS_FILENAME = "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Replaced on each load or save and read from the main thread in onStartCommand and onDestroy,
     * hence volatile like the expander below.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance and is what getSharedPlaylist returns; LOAD and
     * EXPAND replace it only on success.
     */
    private static Playlist sharedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Only ever set to true, in onStartCommand, and nothing here clears it, so after a cancel any
     * LOAD or EXPAND still handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Equals the start of every action and broadcast name above and, without its trailing dot, the
     * preferences file name; the extra keys use a different prefix.
     */
    public static String getPrefix() { return "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager."; }

    /**
     * Returns UNKNOWN until setStatus has stored a value, otherwise maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // The default here is never used, because contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Judged only from the persisted status, not from this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
        }
        return false;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio194626_PlaylistManager() {
        super("Audio194626_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless a save is under way, so destroying
        // the service does not interrupt a save; a pending or running expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to 86400000 ms, one day; createLoadIntent sends 0, which turns the age
                // check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);

                // A null filename gives an ERROR broadcast with no filename extra; an empty one
                // includes it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading finishes, so a playlist that loaded fine is still dropped
                // with CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getSharedPlaylist see the
                    // new playlist.
                    sharedPlaylist = playlist;
                    responseIntent.putExtra(FILENAME_EXTRA, filename);
                    responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    // Broadcast that the playlist was not loaded
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING as set in
                    // loadPlaylist, or still LOADING when the loader reported failure.
                    responseIntent.putExtra(STATUS_EXTRA, status.name());
                    responseIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                return;
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no shared
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(sharedPlaylist, filename);
                return;
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Intent expandIntent = intent;
                // Read once so the whole expansion works on one playlist even if the static field
                // changes meanwhile.
                final Playlist incomplete = sharedPlaylist;
                if (incomplete != null) {
                    final String playlistId = incomplete.id;
                    final int filesResId = expandIntent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = expandIntent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descsResId = expandIntent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = expandIntent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = expandIntent.getStringExtra(FILENAME_EXTRA);
                    // Needs the flag and a non-empty name; a null filename passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expanded = null;
                    // A cancel received before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incomplete.id);
                        return;
                    } else {
                        final Resources res = incomplete != null ? getResources() : null;
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks runs.
                            expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
                            if (expander != null) {
                                // Each of the four resource ids names a string array, passed to
                                // addTracks as read.
                                String[] paths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist's settings into the expander.
                                expander.folder = incomplete.folder;
                                expander.source = incomplete.source;
                                expander.shuffleMode = incomplete.shuffleMode;
                                expander.repeatMode = incomplete.repeatMode;

                                // addTracks yields a PlaylistExpander whose build produces the
                                // expanded playlist.
                                final Playlist.PlaylistExpander expanderResult = expander.addTracks(paths, titles, descriptions, trackTypes);
                                expanded = expanderResult.build();
                            }
                        }
                    }
                    // Cancellation wins even when build already produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before sharedPlaylist is replaced and receives the
                        // playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(incomplete);
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expanded;
                        responseIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        broadcastManager.sendBroadcast(responseIntent);
                        // The save overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                        // and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no shared playlist gives an error broadcast that carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Writes the field first, then persists; commit is synchronous, so readStatus elsewhere
        // sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS_PREF_KEY, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra carries whatever setStatus stored last; filename and id extras are left out
     * when null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(ERROR_BROADCAST);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            responseIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling the loader and
                // expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error; status is set
     * here for the last three.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) {
            return null;
        }
        try {
            // Taken before load, so time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                return null;
            }
            long fileTimestamp = fileLoader.timestamp;
            long age = now - fileTimestamp;
            // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
            // maxAge, so STALE; a timestamp in the future gives a negative age, also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = fileLoader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent stores the playlist in sharedPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Used by SAVE and by EXPAND with saving; status stays SAVING during the write, which keeps
     * onDestroy from cancelling this loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader that does the writing and becomes the fileLoader that
        // onDestroy and onStartCommand see.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent responseIntent = new Intent();
            responseIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(responseIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A max age of 0 means the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio194626_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Lets other code supply the playlist that SAVE and EXPAND work on without a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

}
