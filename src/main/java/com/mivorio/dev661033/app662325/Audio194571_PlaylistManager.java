/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * updates the instance field and shared preferences, so the static helpers can read the latest
 * status from any ContextWrapper. The static current playlist is the hand-off between steps: a
 * load sets it, an expand reads and replaces it, and a save writes it. A cancel request is handled
 * in onStartCommand on the main thread, where it raises flags that the worker-thread code checks
 * after loading or expanding.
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

public class Audio194571_PlaylistManager extends IntentService {

    /**
     * Shared prefix for both the action names and the broadcast names, so every one of them is
     * unique to this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app662325.Audio194571.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the preferences file that holds the latest status name under
     * SHARED_PREFERENCES_KEY_STATUS; readStatus reads it back.
     */
    public static final String SHARED_PREFERENCES = "com.mivorio.dev661033.app662325.Audio194571.PlaylistManager";
    public static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it lasts beyond one service instance and is shared by all handlers: LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so they must run after the matching setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy may mark it cancelled from the
     * main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio194571_PlaylistManager() {
        super("Audio194571_PlaylistManager");
    }

    /**
     * A max age of 0 is non-positive, so loadPlaylist accepts the file at any age and this request
     * never ends as STALE.
     */
    static Intent createLoadIntent(Context packageContext, String path) {
        Intent i = new Intent(ACTION_LOAD, null, packageContext, Audio194571_PlaylistManager.class);
        i.putExtra(Audio194571_PlaylistManager.EXTRA_FILENAME, path);
        i.putExtra(Audio194571_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if(prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            String s = prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING  && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty string is treated like a missing path, and the error broadcast carries
                // that empty name as its filename extra.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but leaves
                // LOADING in place when the loader reports cancelled or failed without throwing.
                Playlist playlist = loadPlaylist(path, maxAgeMillisecs);

                // The expander check also covers an expander left cancelled by an earlier EXPAND,
                // which then makes this load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                } else {
                    if (playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes current before receivers get the
                            // broadcast, so they can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, path);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Receivers get the status name, for example STALE or NOT_FOUND, to tell
                        // why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes the empty-string test, so with the flag set, savePlaylist
                    // is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(path)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // An early check so a cancel that arrived before this intent ran skips
                    // building the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if(currentPlaylist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    final String[] allFilesArray = resources.getStringArray(filesResId);
                                    final String[] allTitlesArray = resources.getStringArray(titlesResId);
                                    final String[] allDescriptionsArray = resources.getStringArray(descriptionsResId);
                                    final String[] allTrackTypesArray = resources.getStringArray(trackTypesResId);
                                    // Copies the folder, source and play modes onto the expander
                                    // so the expanded playlist keeps the current settings as well
                                    // as its id and title.
                                    expander.folder = currentPlaylist.folder;
                                    expander.source = currentPlaylist.source;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    playlist = expander.addTracks(allFilesArray,
                                            allTitlesArray,
                                            allDescriptionsArray,
                                            allTrackTypesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after build because expander.cancel can arrive from the main
                    // thread while tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion; the
                            // expanded one replaces it as current only a few lines below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, path);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // May be null when nothing has been loaded; savePlaylist then reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String path = intent.getStringExtra(Audio194571_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super still queues the cancel intent afterwards, and onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String path) {
        // Starts as true and is cleared only when loader.save returns, so a null playlist, a null
        // or empty path, or an IOException all end in ERROR_SAVING.
        boolean errorOccurred = true;

        if(playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, and onDestroy skips cancelling it because status
            // is SAVING at this point.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    errorOccurred = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // Only IOException is caught; other exceptions from save propagate out of
                    // onHandleIntent with the status still SAVING.
                    e.printStackTrace();
                }
            }
        }

        if(errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    private Playlist loadPlaylist(final String path, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request began
                // and not from when the read ended.
                final long now = System.currentTimeMillis();
                loader.load(this, path);
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    // A non-positive max age accepts a playlist of any age.
                    final long loadedAge = now - loader.timestamp;
                    // Example: with max age 86,400,000 and a file stamped 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE. A negative age,
                    // meaning a stamp later than now, is also rejected unless the max age is
                    // non-positive.
                    if (maxAgeMillisecs <= 0 || (loadedAge >= 0L && loadedAge <= maxAgeMillisecs)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores this playlist as current.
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

    private void setStatus(final PlaylistStatus status) {
        // The field is set first so broadcastError can read it even if the preferences cannot be
        // written.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus call right after this one sees the
                // new value.
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null; the status extra is always
        // present.
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
