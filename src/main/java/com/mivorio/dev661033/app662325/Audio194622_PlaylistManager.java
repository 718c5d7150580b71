/*
 * Runs playlist Load, Expand and Save requests one at a time on the IntentService worker thread.
 * It writes each status change to shared preferences and reports every outcome through local
 * broadcasts. Load reads a file with PlaylistLoader, rejects it when it is older than a maximum
 * age, and on success puts the result in the static currentPlaylist. Expand builds a new playlist
 * from currentPlaylist plus four string-array resources with PlaylistExpander, and can save it
 * afterwards; Save writes currentPlaylist to a file. Cancel is handled on the main thread in
 * onStartCommand, which flags the request and cancels the live loader or expander; the worker
 * checks those flags once the blocking call returns. Expand needs currentPlaylist to be set first,
 * by an earlier load or by setCurrentPlaylist.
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

public class Audio194622_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; ACTION_CANCEL is still queued to onHandleIntent after
     * onStartCommand has handled it, but does nothing there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager so only receivers in this process get
     * them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.broadcast.ERROR";

    /**
     * Common leading part of every action and broadcast name above, but not of the EXTRA_ keys,
     * which use a shorter prefix.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager.";

    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that stores the last status under PREFS_STATUS, so readStatus can
     * report progress from any context, even after this service instance is gone.
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app662325.Audio194622.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. 24 hours. It applies only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static, so the playlist outlives each service instance, which ends once its queue is empty.
     * It is shared with the getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL on the main thread and checked by the Load and Expand branches after
     * their long-running steps.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent for the Load action on the given file, without a
     * maximum age for the saved playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio194622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio194622_PlaylistManager() {
        super("Audio194622_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every branch of onHandleIntent sends
        // its result through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one writing the file, so it is left to
        // finish; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs the same cancellation checks
                // again.
                stopSelf();
            }
        }
        // The super call still queues every intent, Cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename gives ERROR_LOADING; for null, broadcastError leaves
                // out the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancellation by any route is reported as CANCELLED_LOADING, even if the file
                // was read successfully.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for Expand and Save.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist set (NOT_FOUND, STALE or
                    // ERROR_LOADING). It is still LOADING if the loader reported failure without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once into a local, so the template stays fixed for this
                // request even if setCurrentPlaylist runs meanwhile.
                Playlist template = currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String templatePlaylistId = template.id;
                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested by the boolean extra and skipped for an empty filename. A
                // null filename gets past this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel this
                        // build. The new playlist keeps the template's id, title, folder, source,
                        // shuffle mode and repeat mode, and its tracks come from the four arrays.
                        expander = new PlaylistExpander(template.id, template.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStrings = res.getStringArray(trackTypesResId);
                            expander.folder = template.folder;
                            expander.source = template.source;
                            expander.shuffleMode = template.shuffleMode;
                            expander.repeatMode = template.repeatMode;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                }
                // A cancel that arrives during the build is reported as CANCELLED_EXPANDING, even
                // when build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the template, while currentPlaylist becomes the newly
                    // built playlist.
                    AudioService.onPlaylistExpanded(template);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs on this same worker thread after the EXPANDED broadcast. It
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null after a cancel, a loader failure, a stale file, a missing file or an
     * IOException; only the last three set a status. On success it sets FRESH and notifies
     * AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a Cancel on the main thread can reach the loader while load()
        // blocks.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Age is measured from when loading started. Example: started = 100,000,000 and
                // timestamp = 90,000,000 gives 10,000,000 ms, which is within the default
                // 86,400,000. A timestamp later than started gives a negative age, which counts as
                // stale.
                long fileAgeMillis = started - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // build() runs only after the age check passes, so a stale file is never turned
                // into a playlist.
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
	 * Any null or empty argument, or an IOException during save, falls through to ERROR_SAVING and
	 * an error broadcast; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field with one that wraps the playlist; while the status is
    		// SAVING, onDestroy leaves this loader alone.
    		loader = new PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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
     * commit() writes synchronously, so readStatus in another component sees the new status as
     * soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(PREFS_STATUS, newStatus.name());
		    	editor.commit();
	    	}
    	}
    }

    /**
     * EXTRA_STATUS carries the current status, so callers call setStatus first; a null filename or
     * playlistId is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return result;
    }

    /**
     * Like the two helpers below, this reads the stored status, so it works without a reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    	return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller provide the template for Expand, or the playlist for Save, without loading a
     * file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
