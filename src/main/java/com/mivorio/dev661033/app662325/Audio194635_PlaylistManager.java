/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each result as a local broadcast. onHandleIntent dispatches on the action
 * string. LOAD reads a cached file and checks its age, EXPAND appends tracks from resource string
 * arrays to the in-memory playlist and may save it afterwards, and SAVE writes the in-memory
 * playlist to a file. Each status change is stored in private shared preferences, so the static
 * helpers can report progress to other components. CANCEL is intercepted in onStartCommand on the
 * main thread, which flags the running job and stops the service.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app662325.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app662325.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio194635_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy and onStartCommand read job state on the main thread while
     * onHandleIntent writes it on the worker thread; the same applies to loader, expander and
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by onStartCommand, and checked by the LOAD and EXPAND handlers after or before
     * their work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance; the service stops itself once its
     * queue is empty, and a later EXPAND or SAVE on a new instance still finds the playlist here.
     */
    private static Playlist loadedPlaylist;

    public Audio194635_PlaylistManager() {
        super("Audio194635_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this class. The filename must be non-empty, because
     * onHandleIntent rejects null or empty names with ERROR_LOADING before any file is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Launch the PlaylistManager in order to do the loading.
        final Intent startIntent = new Intent(
                Audio194635_PlaylistManager.getActionPrefix().concat("action.LOAD"),
                null,
                context,
                Audio194635_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means the cached file is never treated as stale.
        startIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return startIntent;
    }

    /**
     * Load the locally cached playlist.
     * 
     * @param filename
     *            The filename for the locally cached playlist.
     * @param maxAge
     *            The maximum age, in milliseconds, that the cached playlist can
     *            be in order to be used. A value of 0 or less disables the check.
     * @return The playlist, or null if not loadable.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null on every failure path. Only the not-found and I/O exception paths set a
        // status here; a cancelled or failed loader leaves the LOADING status set by
        // onHandleIntent in place.
        Playlist playlist = null;
        loader = new PlaylistLoader();

        try {
            if (loader != null) {
                // The age is measured from the moment reading began. For example, with beginTime
                // 1,000,000 and a file timestamp of 900,000 the age is 100,000 ms, which passes a
                // one-day limit of 86,400,000. A timestamp later than beginTime gives a negative
                // age, which also counts as stale when the check is enabled.
                long beginTime = System.currentTimeMillis();

                // Read the cached playlist file.
                loader.load(this, filename);

                // If loading was cancelled or failed, return without a playlist.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The caller's cancel check then decides whether to report CANCELLED_LOADING
                    // or PLAYLIST_NOT_LOADED.
                    return playlist;
                } else {
                    // The playlist has been loaded, determine the age of the file
                    // when it was read.
                    long age = beginTime - loader.timestamp;

                    // Check to see if it's too stale to use, and if so return
                    // without a playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Parse the playlist.
                    playlist = loader.build(this);
                    // The status becomes FRESH before AudioService is told, so anything it
                    // triggers that reads the stored status sees the finished load.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not printed as an error; it leads to a PLAYLIST_NOT_LOADED
            // broadcast that carries the NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Get the last status of the playlist manager saved in the shared preferences.
     * @param parent
     * @return The saved status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and STATUS key that setStatus writes. valueOf throws
        // IllegalArgumentException if the stored string matches no PlaylistStatus constant.
        SharedPreferences sharedPref = parent.getSharedPreferences(
                "com.mivorio.dev661033.app662325.Audio194635.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app662325.Audio194635.PlaylistManager.";
    }

    /**
     * Set the Playlist held in memory by this service.
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sends exactly one outcome broadcast: PLAYLIST_SAVED with the filename on success, or ERROR
     * with ERROR_SAVING on bad arguments or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader starts writing, because onDestroy leaves the loader
        // running while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        Audio194635_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                        filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is readable through readStatus as soon as
     * this returns. Every call comes from the worker thread, which keeps the blocking disk write
     * off the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        status = newStatus;

        sharedPref = getSharedPreferences("com.mivorio.dev661033.app662325.Audio194635.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast with information about the reason for the error.
     * @param fileName The name of the file that was unable to load, or null if the error
     * is unrelated to a particular file, such as an expander error that happens before
     * trying to save the playlist.
     * @param playlistId
     */
    private void broadcastError(String fileName, String playlistId) {
        // The STATUS extra is taken from the current field, so callers set the failure status
        // first; each caller in this class does so.
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio194635_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper parent) {
        // Like isLoading and isSaving, reads the persisted status rather than the in-memory field,
        // so it works from any component with a ContextWrapper.
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        // EXPANDING counts as loading here, and isSaving below also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast path can rely on this
        // manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel a running load or expansion if the service is stopped early.
     */
    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone, while a pending or running load is marked
        // cancelled. Any active expansion is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel saving a file. Allow the playlist manager to
            // finish saving.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Calling super last lets the cancellation flags be set before the IntentService shuts
        // down its worker.
        super.onDestroy();
    }

    /**
     * Handle the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String fileName;
        long maxAge;

        if (intent != null) {
            action = intent.getAction();
            // The action strings are built from getActionPrefix plus a suffix, so senders must use
            // the same prefix to be matched.
            if (Audio194635_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action)) {
                // The status is stored before the filename is validated, so observers see LOADING
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                maxAge = intent.getLongExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // After loadPlaylist returns, exactly one of three broadcasts follows: a
                // cancellation error, PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED.
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // If the process was cancelled, return.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio194635_PlaylistManager.getActionPrefix().concat(
                                "broadcast.PLAYLIST_LOADED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is stored before the broadcast is sent, so receivers
                        // calling getLoadedPlaylist get the new one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                                fileName);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Playlist loading wasn't cancelled, but no playlist was
                    // loaded, so broadcast that it wasn't loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio194635_PlaylistManager.getActionPrefix().concat(
                            "broadcast.PLAYLIST_NOT_LOADED"));
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                            "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                            fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (Audio194635_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action)) {
                // Expansion works on the playlist held in loadedPlaylist, so a LOAD must have
                // succeeded earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);

                String[] expanderFiles = null, expanderTitles = null, expanderDescriptions = null, expanderTrackTypes = null;
                Playlist playlist = null;
                // A local copy is taken so the whole expansion works on one playlist even if the
                // static field changes.
                Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String existingPlaylistId = existingPlaylist != null ? existingPlaylist.id : null;
                // Each resource id defaults to 0. Resources.getStringArray throws
                // NotFoundException for an id it cannot resolve, so senders must supply all four
                // ids.
                int filesResId = intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off. A null filename still passes this test,
                // and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist != null ? existingPlaylist.id : null);
                    return;
                } else if (existingPlaylist != null) {
                    // Get the string arrays from the resource specified in the
                    // intent.
                    Resources resources;

                    // Reading the four arrays and building the playlist run only after the cancel
                    // check above.
                    resources = getResources();

                    if (resources != null) {
                        expander = new PlaylistExpander(existingPlaylist.id,
                                existingPlaylist.title);

                        if (expander != null) {
                            expanderFiles = resources.getStringArray(filesResId);
                            expanderTitles = resources.getStringArray(titlesResId);
                            expanderDescriptions = resources
                                    .getStringArray(descriptionsResId);
                            expanderTrackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // These settings are copied so the expanded playlist keeps the folder,
                            // source, shuffle and repeat modes of the one it extends.
                            expander.folder = existingPlaylist.folder;
                            expander.source = existingPlaylist.source;
                            expander.shuffleMode = existingPlaylist.shuffleMode;
                            expander.repeatMode = existingPlaylist.repeatMode;

                            // Expand the playlist with the tracks from the
                            // resources.
                            playlist = expander.addTracks(expanderFiles, expanderTitles,
                                    expanderDescriptions, expanderTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancellation that arrives during expansion is reported as CANCELLED_EXPANDING,
                // even if build already returned a playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, while the
                    // broadcast below carries the id of the built one.
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio194635_PlaylistManager.getActionPrefix().concat(
                                "broadcast.PLAYLIST_EXPANDED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a later SAVE,
                        // or the save just below, writes the expanded version.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs after PLAYLIST_EXPANDED is sent, so receivers get the
                    // expansion result first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Playlist expanding wasn't cancelled, but no playlist was
                    // produced, so report an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId );
                    return;
                }
            } else if (Audio194635_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is currently held; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);
            } else if (Audio194635_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a job
        // that is still running on the worker thread.
        if (intent != null &&
                Audio194635_PlaylistManager.getActionPrefix().concat("action.CANCEL")
                    .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander still active.
            stopSelf();
        }
        // The CANCEL intent is still handed to super, so it is queued and later handled by
        // onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
