/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences under "STATUS", so other components can poll
 * progress through readStatus and the isX helpers. A loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so these work only after a load or setSharedPlaylist has
 * stored one. Cancel requests are handled on the main thread in onStartCommand, which sets a flag
 * and marks the active loader and expander cancelled; the worker checks these after each step.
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

public class Audio194613_PlaylistManager extends IntentService
{
    /**
     * Last status passed to updateStatus. It is read by broadcastError, the NOT_LOADED broadcast
     * and onDestroy; volatile because onDestroy runs on the main thread while updates come from
     * the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, created by either a load or a save. The main thread may set its state to
     * CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by EXPAND, and cancelled from the main thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is shared by every request
     * and by callers of getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand, and no code here clears it, so every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audio194613_PlaylistManager() {
        super("Audio194613_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted; an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.LOAD", null, context, Audio194613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only if the loader finished without being cancelled or failing and the
     * age check passed; status then becomes FRESH and AudioService is told. It returns null after
     * STALE, NOT_FOUND or ERROR_LOADING, and also after a cancelled or failed loader, where status
     * stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // The time is taken before loading. For example, with maxAgeMillis 86400000 and a
                // timestamp 90000000 ms before this moment, age exceeds the limit and the result
                // is STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.build(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled or failed loader returns null without changing the status, leaving
                // onHandleIntent to report the cancel or a NOT_LOADED whose status is still
                // LOADING.
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.updateStatus(failureStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the same preferences file that updateStatus writes, so it reflects the latest saved
     * status even from another component. It returns UNKNOWN if no status has been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    
    /**
     * Every action and broadcast name used by this service begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use without loading it
     * first.
     */
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audio194613_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader, which replaces the field so onDestroy can see it.
     * Success gives SAVED and a PLAYLIST_SAVED broadcast, while an IOException gives ERROR_SAVING
     * and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.updateStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                this.updateStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows,
     * and a receiver that calls readStatus sees it.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so callers must set the failure status before
     * calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getSharedPlaylist() {
        return Audio194613_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * These checks read the saved preference, not the instance field, so they can be called
     * without a running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before the first intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress can finish. Any
        // other pending or running loader is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is saved before the file name is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            this.updateStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
            // With no max-age extra the limit is one day (86400000 ms).
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist;
            if (fileName != null && !"".equals(fileName)) {
                playlist = this.loadPlaylist(fileName, maxAgeMillis);
            }
            else {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // Cancellation is checked after loading, so a cancel that arrived during the load
            // reports CANCELLED_LOADING. This happens even if loadPlaylist already built the
            // playlist and notified AudioService.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getSharedPlaylist get the new one.
                    Audio194613_PlaylistManager.sharedPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
            }
            else {
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader failed or was cancelled without an
                // exception.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else {
            if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already in the static field; without one it ends at once
                // with ERROR_EXPANDING.
                this.updateStatus(PlaylistStatus.EXPANDING);
                final Playlist sharedPlaylist = Audio194613_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist == null) {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String id = sharedPlaylist.id;
                // All four resource ids have to be supplied. A missing extra gives 0, which names
                // no resource.
                final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME");
                // An empty file name disables saving here. A null name does not, but savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A cancel received before expansion starts ends the request before any resources
                // are read.
                if (this.cancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sharedPlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (sharedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies folder, source, shuffle and repeat settings so the expanded
                            // playlist keeps them along with the id and title.
                            this.expander.folder = sharedPlaylist.folder;
                            this.expander.source = sharedPlaylist.source;
                            this.expander.shuffleMode = sharedPlaylist.shuffleMode;
                            this.expander.repeatMode = sharedPlaylist.repeatMode;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // A cancel that arrives while tracks are being added throws away the built result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the static
                    // field is set to the expanded one a few lines below.
                    AudioService.onPlaylistExpanded(sharedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio194613_PlaylistManager.sharedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds; if it is null, savePlaylist records
                // ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio194613_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // expander while the worker is still busy, instead of waiting its turn in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again before the service ends.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
