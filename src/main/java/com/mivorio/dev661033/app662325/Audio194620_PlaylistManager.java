/*
 * Runs playlist work on a background worker: each queued intent loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, or saves it, and the
 * outcome is announced through in-process local broadcasts. Every status change is kept both in a
 * volatile field and in a private SharedPreferences file, so static helpers such as readStatus can
 * report progress without a service instance. The loaded or expanded playlist is held in a static
 * field that other classes reach through getCurrentPlaylist and setCurrentPlaylist. A cancel
 * intent is intercepted in onStartCommand on the main thread and flags the running loader or
 * expander, which the worker checks once the load or expansion returns.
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

public class Audio194620_PlaylistManager extends IntentService
{
    /**
     * Base for the action and broadcast names, and returned by getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev661033.app662325.Audio194620.PlaylistManager.";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app662325.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status is persisted under PREF_KEY_STATUS in this private preferences file; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev661033.app662325.Audio194620.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Static, so the playlist outlives each service instance; it is replaced after a successful
     * load or expansion and is the input for the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which the platform runs before any intent reaches onHandleIntent, so the
     * handlers use it without a null check; its broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcastManager;
    // must be volatile!
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // must be volatile!
    private volatile Playlist.PlaylistLoader loader;
    // must be volatile!
    private volatile Playlist.PlaylistExpander expander;
    // must be volatile!
    private volatile boolean cancelled;

    /**
     * The name given to the superclass labels the worker thread that runs onHandleIntent.
     */
    public Audio194620_PlaylistManager() {
        super("Audio194620_PlaylistManager");
    }

    /**
     * Creates an intent to start this service to load a playlist from a file.
     *
     * @param context The context used to build the intent
     * @param filename The filename to load
     * @return an intent to start this service to load a playlist from a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194620_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a playlist from a file and updates the status accordingly.
     *
     * @param filename The file from which to load the playlist.
     * @param maxAgeMillis The maximum age, in milliseconds, of the file.  Use zero or a negative value for no limit.
     * @return The playlist that was loaded or null if none is loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The result stays null when the loader is cancelled or fails without throwing, and in
        // that case the status is left as the caller set it, which is LOADING when called from
        // onHandleIntent.
        Playlist result = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading starts, so age runs from the loader's timestamp
                // to the start of the load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: with a one-day limit (86,400,000 ms) and a timestamp two days old,
                    // age is 172,800,000, so the playlist is reported STALE and never built; a
                    // timestamp later than now gives a negative age and is also STALE. A limit of
                    // zero or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after build returns, and AudioService is notified
                        // before onHandleIntent publishes the playlist.
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component and still reports the last value
     * written after the service has stopped; with no stored key it returns UNKNOWN. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and ends with
     * ERROR_SAVING and an error broadcast, and so does an IOException from save; only a completed
     * save sends the SAVED broadcast and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while saving; onDestroy does not mark the loader cancelled while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field, which broadcastError and the not-loaded broadcast read, and
     * persists the name with commit, which writes synchronously on the worker thread, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must call setStatus first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they need only a
     * context and not the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled unless a save is in progress, while a
        // running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, in arrival order, so loads, expansions
        // and saves never overlap. Cancellation cannot wait in this queue, which is why
        // onStartCommand handles it on the main thread while this method may still be blocked.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true as soon as the intent is picked up.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 86,400,000 ms. It is used only when the intent carries no max-age
                // extra, and createLoadIntent always supplies 0.
                final long oneDay = 24 * 60 * 60 * 1000;
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over a loaded result: a playlist returned just
                    // before the cancel arrived is discarded and never published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader
                        // failed without throwing, in which case the status extra is still
                        // LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local; the rest of this branch works on that snapshot even if
                // the static field is replaced meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String originalId = original.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this check, so a save can be requested without a
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // A cancel that arrived before expansion started returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expanded playlist keeps the original's id and title, and the
                            // folder, source, shuffle and repeat settings copied below carry over
                            // as well.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);

                                expander.folder = original.folder;
                                expander.source = original.source;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel received during expansion discards the
                    // result; the error broadcast carries the original id.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (playlist != null) {
                        // AudioService is notified with the original playlist before the static
                        // field switches to the expanded one. A requested save runs last, so the
                        // persisted status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here as well as in savePlaylist, so even a save rejected for a
                // null playlist or a missing name passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // the worker is still inside a load or expansion through the flag and states that the
            // worker checks. The cancel intent is still handed to the superclass afterwards, and
            // onHandleIntent does nothing with it.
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
}
