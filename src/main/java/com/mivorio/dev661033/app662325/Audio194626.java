/*
 * Runs a playlist screen: a RecyclerView of audio tracks with play, pause, previous and next
 * buttons, a seek bar, elapsed and total time labels, and shuffle and repeat indicators. Playback
 * happens in AudioService and downloads in AudioCacheService. Both are bound in onStart and
 * unbound in onStop, and local broadcast receivers registered over the same span feed playback,
 * ringtone and playlist-manager results back into the views. The playlist is either built at once
 * from resource arrays or loaded or expanded by Audio194626_PlaylistManager, which returns it
 * through a static shared slot plus a broadcast. Shuffle and repeat choices are kept in shared
 * preferences and copied onto both the local playlist and the service's playlist.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport and mode buttons, and serves as the adapter's row-click and
 * context-menu callback, so track actions arrive through onItemClick, onCreateItemMenu and
 * onContextItemSelected. State lives in fields that the service connections, receivers, dialogs
 * and lifecycle methods all read and write, so the order of lifecycle calls decides what is
 * non-null at any point.
 */
public class Audio194626 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * These values are context-menu group ids: onCreateItemMenu adds entries with them, and
     * onContextItemSelected switches on getGroupId(). The ringtone, notification and alarm values
     * also serve as permission request codes, which is how onRequestPermissionsResult and
     * requestSavePermission tell the three sound types apart. They must therefore stay distinct
     * from one another.
     */
    private final int MENU_ITEM_TRACK_INFO  = 6;
    private final int MENU_ITEM_RINGTONE      = 1;
    private final int MENU_ITEM_NOTIFICATION  = 2;
    private final int MENU_ITEM_ALARM         = 3;
    private final int MENU_ITEM_SHARE         = 4;
    private final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private final int MENU_ITEM_START_CACHE   = 12;
    private final int MENU_ITEM_CANCEL_CACHE  = 13;
    private final int MENU_ITEM_PLAY          = 14;
    private final int MENU_ITEM_ITEM_PLAY     = 15;
    private final int MENU_ITEM_ITEM_PAUSE    = 16;
    private final int MENU_ITEM_ITEM_STOP     = 17;
    private final int MENU_ITEM_ITEM_RESET    = 18;
    private final int MENU_ITEM_ITEM_DELETE   = 19;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Handles playback broadcasts from AudioService. Each branch updates only the views and fields
     * in this activity; no state is sent back to the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String intentAction = i.getAction();
            // This check runs before the action is examined, so title, position and error
            // broadcasts are all dropped while the service is playing a different playlist or
            // while either side is still null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = i.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                i.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is absent.
                // The sender must therefore always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing means a new track is starting. The title is taken from the
                    // service, the pause button is shown, and the seek bar and elapsed label go
                    // back to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    // On Stopped, the title is blanked unless it already shows the no-track
                    // string. That placeholder stays, and any other stale title is removed.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // statusText holds the last text given to setTrackTitle, so comparing it
                        // with the no_track resource tells whether the placeholder is currently on
                        // screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateServiceState re-reads duration and position from the service,
                    // re-enables the seek bar, and schedules progressUpdater, which polls once a
                    // second while playing.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button again and starts blinking the elapsed time;
                    // stopTimeBlink in the other states ends the blink and leaves the label
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Any time the state changes, redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra is applied as seek bar progress, so it must use the same
                    // unit as the maximum that updateServiceState sets from getDuration.
                    int pos = i.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = i.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to the no-track text. A non-empty title is
                // still replaced by an empty string when the service reports Stopped and the
                // screen does not already show the placeholder, so a stopped player shows no stale
                // name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(intentAction)) {
                // The error text overwrites the track title and becomes statusText, so a later
                // updateServiceState keeps it, because that method only replaces a null title or
                // the placeholder.
                String message = i.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of load, expand, save and error requests sent to
     * Audio194626_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // the service's list with the list that was on screen. A service with no playlist
                // yet counts as playing this one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap, so the loaded playlist gets
                // the user's current shuffle and repeat choices instead of whatever was stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static slot; a null slot means
                // there is nothing to apply, and the screen keeps its current list.
                Playlist sharedPlaylist = Audio194626_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service while trying to keep the playing track's
                    // index, before the adapter is refreshed from the same object.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Writes the list back with the modes just applied; savePlaylist also puts
                    // this object into the shared slot.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateServiceState();

                    // A paused track of this playlist keeps blinking after the reload, because
                    // updateServiceState stops nothing but it also does not start the blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the track list is rebuilt from the resource
                // arrays; the result returns later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch, except that it does not save here, because
                // expandPlaylist already asks the manager to save after expanding. It also skips
                // updateServiceState.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio194626_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the shared slot is empty, so the refresh spinner started by
                // expandPlaylist always ends on an expanded broadcast.
                stopRefreshing();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = i.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error ends the spinner, since expandPlaylist is the
                        // only request that starts it; load and save errors leave the screen
                        // unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation between cache entries, the playlist and the player. doInBackground
     * returns true when it changed any cache state or pin, and onPostExecute then redraws the
     * list. It reads playlist, services and files through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio194626 activity;
        @Override
        protected Boolean doInBackground(Void ... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrentList tells whether the service plays this list. When it does not,
                    // AudioItem.empty() is used as the comparison item, so no row is treated as
                    // the current track.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop stops the
                    // loop at the next item instead of finishing the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Only items the cache service reports as ready are reconciled; other
                        // items skip straight to the current-track update below.
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned item stays pinned only while caching is enabled and its
                            // file still exists on disk; otherwise the pin is removed.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items are started, except live streams
                            // and items that are not downloadable.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentTrack)) {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Runs after the STOPPED step above, so the current track of the active
                        // list ends up with its live status: STREAMING or PLAYING while playing,
                        // PAUSED while paused, and unchanged when stopped.
                        if (isCurrentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the pin and download-state reconciliation
                    // is done; no playback status is touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // A pinned item that is still valid needs no change, so it
                                    // skips the changed flag at the end of this block.
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run or a run with no changes does not redraw; otherwise the whole list
            // is notified, because any row may have changed state.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Vertical scroll offset of the track info dialog; it is saved in onSaveInstanceState and
     * re-applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The trackInfo strings are the texts shown in the track info dialog (id 2). They are filled
     * by fillTrackInfo or the TrackInfoListener, kept across recreation through the saved-state
     * bundle, and an empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) is up. It is saved
     * and restored so a recreated activity resumes the request, and cleared when a fetch finishes
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog is visible; the dialog's OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose fetch failed with error code -1 or -3. isNewHtmlError compares against
     * it so the same stream is not fetched again. It is volatile, so a write from the fetch
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays have to be expanded by the playlist manager; it controls
     * saving in onStop, reloading in onRestart, and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay track is requested, refreshList and onServiceConnected start track
     * 0 once the playlist and the service are both present.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; it is null until the menu is created and when
     * refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to show the refresh spinner. It stays true while the menu item does not exist yet,
     * so onCreateOptionsMenu can apply it later.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh action; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Static, so every instance of this activity shares one ad helper.
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheCallbacks pendingLoad;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Index passed to TitleFormatter when share text has to fall back to a formatted title; -1 by
     * default.
     */
    int playingIndex = -1;

    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
     * onServiceConnected, whichever first has both the playlist and the service, plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested covers the time between
     * bindService and that callback, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action code and track index remembered across the write-settings screen and the runtime
     * permission dialog, because those callbacks carry no track index; -1 means no pending
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * accentColor tints the main controls and secondaryColor the inactive mode indicators.
     * applyThemeColors derives both from the theme or a toolbar color.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * Feature switches set in the constructor. They decide both which context-menu entries are
     * added and whether the matching handler in onContextItemSelected does anything.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuAllowed;
    /**
     * Mirror of the track title text; it is used to detect the no-track placeholder and is saved
     * across recreation.
     */
    private String statusText;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, the main thread for an
     * activity, so runnables posted from fetch callbacks run where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the defaults that the fields rely on before onCreate runs; with these values only the
     * share entries appear in the context menu.
     */
    public Audio194626() {
        super();
        accentColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        autoPlayTrack = -1;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuAllowed = true;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.LOAD"
                , null, this, Audio194626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194626_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is passed through the manager's
     * static shared slot, which is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.SAVE"
                , null, this, Audio194626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194626_playlist.json");
        Audio194626_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Read the shuffle mode from our saved preferences, falling back to the playlist, the audio
    // service or sequential.
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences newPrefs = getPrefs();
        // Enum.valueOf never returns null and a missing key yields SEQUENTIAL, so the fallback
        // chain below is reached only when getPrefs returns null. An unknown stored name throws
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = newPrefs == null ? null
                : Playlist.ShuffleMode.valueOf(newPrefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // Read the repeat mode from our saved preferences, falling back to the playlist, the audio
    // service or repeat off.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences newPrefs = getPrefs();
        // As in getShuffleMode, a missing key gives OFF, the fallback runs only for null
        // preferences, and an unknown stored name throws.
        Playlist.RepeatMode mode = newPrefs == null ? null
                : Playlist.RepeatMode.valueOf(newPrefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A named preference file kept apart from getPreferences, which holds the list scroll position
     * under this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the repeat icon and tint: OFF gets the plain icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in accentColor, and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null)
            return;

        int color;
        switch(repeatMode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // Every non-default case ends here, so the last filter set on the view is this SRC_IN
        // tint.
        indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, and SHUFFLE keeps the current drawable
     * but tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both modes come from preferences first, so the indicators reflect the saved choice even
     * before a playlist or service exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the local list and, if the service has a list, on that one too, then
     * persists the mode and optionally shows a toast. SHUFFLE reorders the local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds a list with the same order, for example the very object
                // adopted in onServiceConnected, it was already shuffled above; shuffling it again
                // would leave the screen and the player in different orders.
                boolean isCurrentPlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!isCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences newPrefs = getPrefs();
        if (newPrefs != null) {
            SharedPreferences.Editor editor = newPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, then
     * refreshes the indicator and persists the choice under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences newPrefs = getPrefs();
        if (newPrefs != null) {
            SharedPreferences.Editor editor = newPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Looks the view up lazily and caches it. onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setElapsedTime(String text) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalView == null) {
            totalView = (TextView) findViewById(R.id.time_total);
        }
        if (totalView != null) {
            totalView.setText(text);
        }
    }

    private boolean timeBlinkOn = false;
    /**
     * statusText is recorded even when the view cannot be found, so the saved state and
     * placeholder checks still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the periodic toggle defined in timeBlinker; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // Stops blinking the elapsed time and leaves it visible.
    private void stopTimeBlink() {
        if (timeBlinker != null && elapsedView != null) {
            timeBlinker.stop();
            elapsedView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes true and
     * the service is playing this playlist, so a different playlist in the service always shows
     * play.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible using timeBlinkOn. It
     * does nothing until setElapsedTime has cached elapsedView.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedView != null) {
                elapsedView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds the share text for one track. With a title, any album, artist and year are added in
     * brackets, and a shareable URI is appended; without a title the URI alone is used. Example:
     * title Intro, album Live, artist Band gives "Intro (Live, Band)", plus " " and the URI when
     * shareable. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String word = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket contents are joined in the order album, artist, year, separated by
                // ", ", and absent parts are skipped, so artist and year alone become "(artist,
                // year)".
                if (haveAlbum || haveArtist || haveYear) {
                    String trackDesc = title + " (";
                    if (haveAlbum) {
                        trackDesc += album;
                        if (haveArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        trackDesc += artist;
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackDesc += year;
                    }
                    title = trackDesc + ")";
                }

                if (item.isUriShareable()) {
                    word = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    word = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    word = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, word);
    }

    /**
     * Builds an empty playlist shell with folder, modes and id, publishes it in the shared slot,
     * and sends the resource array ids so the manager can fill it in. The intent asks the manager
     * to save after expanding, and the result returns as PLAYLIST_EXPANDED or ERROR. The intent is
     * built with the application context as its component context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio194626_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194626/playlist_662325_661033_194626";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses the same id as the non-expandable path in onCreate.
        expander.id = getClass().getName();

        Audio194626_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194626_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194626_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194626_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194626_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194626_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or, if the menu is not built yet, leaves the request flag for
        // onCreateOptionsMenu.
        startRefreshing();
    }

    /**
     * One listener handles both buttons and tells them apart through its which argument; the
     * cancel listener covers back-press or touches outside the dialog.
     */
    private void showConfirmDialog(String alertText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(alertText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants below.
     */
    private String soundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    // True unless the device reports that it has no telephony radio.
    private boolean isTelephonyDevice() {
        // A null TelephonyManager also counts as telephony, so only a device that reports
        // PHONE_TYPE_NONE is refused ringtones.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates and then hands the track to SetRingtoneService. The checks are, in order: external
     * storage mounted, a playlist, a valid index, not a live stream, and telephony present when a
     * ringtone is requested. Each failure shows a long toast instead.
     */
    private void setAsSound(final int position, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Ringtones can only be set on devices with telephony.
                        if (!isTelephonyDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, the playlist folder for resolving its
                            // file, and the sound type; its result is broadcast to
                            // SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A controls color of -1 means no override, so the accent comes from the toolbar theme's text
     * color when that theme attribute resolves. secondaryColor starts equal to the accent and is
     * replaced by the theme's secondary text color, with the accent passed as the fallback
     * argument. Main controls and time labels get the accent; both mode indicators get the
     * secondary color until updateModeIndicators retints them.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor != -1) {
            accentColor = controlsColor;
        }
        else {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve, accentColor keeps its previous
            // value, which is the constructor default on first use.
            if (attr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        secondaryColor = accentColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

    }

    /**
     * Sets the playlist cursor, hands this playlist to the service, and sends the play action with
     * the row index. With no bound service, only the local cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so the row shown on screen decides whether playback
        // starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view forces the next setTrackTitle to look it up again.
            titleView = null;
            // When the service is not yet bound, the activity binds now and onServiceConnected
            // refreshes the views; otherwise the views are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateServiceState();
            }
        }
    }

    /**
     * This playlist counts as playing when the service holds a list that isSameAs reports equal;
     * the service may be stopped or paused.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * An empty or null name is never available. Otherwise the cache service's path for the name
     * must exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist loaded) {
        // With no service or no loaded list, nothing happens. When the service has a list that
        // does not match the activity's list, the playing track's index is carried into the loaded
        // list. That happens only if the service list isSameAs the loaded one; a foreign list
        // makes the method return without handing anything over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at its current
                    // item. Otherwise the loaded list is searched by item, then by URI. For
                    // example, a current item found at position 5 gives setCurrentIndex(5), and a
                    // failed search leaves -1, which is applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, including when the
                // lists already match.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll position saved by saveListPosition,
     * then consumes a pending autoplay or refresh request. Both requests need the playlist and a
     * bound service, so the same logic is repeated in onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as both context-menu and item-click
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio194626));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track requested by the starting intent takes precedence over the pending refresh.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads: stopped, or paused on a different
                // list. A service that is playing, or paused on this list, is left alone, and the
                // request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so refreshPending is left as it is.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * preferences, along with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int item = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (item == RecyclerView.NO_POSITION) item = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", item);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A controls color of -1 keeps the current background; any other value is stored and painted
     * behind the music controls. The primary color is then used as the accent override in
     * applyThemeColors.
     */
    @Override
    protected final void applyToolbarColors(int controlsColor, int primaryColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityType() { return "Audio"; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio194626_activity_title); }
    @Override
    protected final boolean shouldShowAds() { return adHelper.isEnabled(this, "none"); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Remembers the action and track, then asks for confirmation. OK opens the system screen that
     * lets the user allow this app to modify system settings, and the result returns to
     * onActivityResult with code 50. Cancel or back clears the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Shows the system page where the user can allow this app to
                                // write settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Remembers the action and track, then makes sure the storage permission is held. If it is
     * already granted, the sound is set at once and the pending values are cleared. Otherwise the
     * request, with or without an explanation dialog, uses the menu constant as its code and
     * finishes in onRequestPermissionsResult.
     */
    private void requestSavePermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending value stored above, so
                                        // the answer is routed by menu action in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio194626.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes other than the three sound actions fall through without any action.
            switch (requestCode) {
                case MENU_ITEM_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. The result
        // code is ignored and the permission is checked again. On success the flow continues to
        // the storage permission, so setting a sound needs both grants.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, and removeDialog
                        // discards the managed dialog so the next showDialog(3) creates a fresh
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialog fields for a stream. When real stream information is present, which is
     * tested by reference against ShoutcastInfo.empty(), the song title is appended under the item
     * title after two line separators. Status, listener counts and bitrate are then written one
     * per line. A streamStatus of 0 selects the offline text. Artist, album and year are cleared,
     * so those sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + info.getSongTitle()
                    : audioItem.title;
            shoutcast = getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from a fetch callback, so the dialog switch is posted to the handler. The task
     * references are cleared first so a late cancel does nothing.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so a new track opens at the top.
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtmlError(audioItem.uri);
                }
            });
        }
    }

    /**
     * Cancels any fetch so its callback cannot post dialog work after destruction, drops the
     * service reference, and stops the blinker before handing off to the superclass.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Dispatches the transport and mode buttons. Null views and unknown ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always gives the service this activity's playlist first, replacing any
                    // other list, and starts at the playlist's current index, or 0 when there is
                    // no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = eventName();
                    String labelText = getString(R.string.Audio194626_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they just move the local cursor and redraw, so the highlighted row changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the playlist
            // field.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * The permission callback carries only the code, so the track index comes from
     * pendingRequestIndex. An empty grantResults array, which occurs when the request is
     * interrupted, counts as a denial. The pending values are cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_ALARM:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Share is promoted to an always-visible action when allowed, and removed otherwise. The
     * refresh action is kept only when refreshNeeded; if a spinner was requested before the menu
     * existed, it is applied now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean result;
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.createOptionsMenu(inflater, menu);

        return result;
    }

    /**
     * Returns true for any non-null URL other than the last one that failed, so only a URL that
     * failed with code -1 or -3 is refetched no more.
     */
    private boolean isNewHtmlError(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /*
     * The user has clicked on one of the track titles.
     */
    @Override
    public void onItemClick(int which) {
        if (which<0) {
            return;
        }
        playTrack(which);

        String eventName = eventName();
        String labelText = getString(R.string.Audio194626_activity_title);
    }

    /**
     * Always yields "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the track index set in onCreateItemMenu, and the group id is the
        // action.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Each branch returns true once its group matches, even when a check inside fails and
        // nothing happens.
        switch (item.getGroupId()) {
            case MENU_ITEM_TRACK_INFO:
                // Storing the item and showing dialog 3 is what starts the fetch: onPrepareDialog
                // for id 3 reads pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case MENU_ITEM_RINGTONE:
                // Each sound action first makes sure the app may write system settings, then asks
                // for storage access. The item id becomes the pending track index in both paths.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(MENU_ITEM_RINGTONE, id);
                    }
                    else {
                        requestSettingsPermission(MENU_ITEM_RINGTONE, id);
                    }
                }
                return true;
            case MENU_ITEM_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(MENU_ITEM_NOTIFICATION, id);
                    }
                    else {
                        requestSettingsPermission(MENU_ITEM_NOTIFICATION, id);
                    }
                }
                return true;
            case MENU_ITEM_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSavePermission(MENU_ITEM_ALARM, id);
                    }
                    else {
                        requestSettingsPermission(MENU_ITEM_ALARM, id);
                    }
                }
                return true;
            case MENU_ITEM_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackDesc = describeTrack(audioItem);

                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to, TitleFormatter.format(this, playingIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        }
                        else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Builds a play request that runs only after the download finishes. The play intent is
            // wrapped in a PendingIntent and handed to the cache service. It carries the track
            // index, playlist id, manager prefix, optional title, and a second PendingIntent that
            // reloads the playlist file, so the service can restore the list on its own.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so fresh request codes from
                        // IdGenerator keep this play request and the load request from replacing
                        // earlier ones with the same action.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio194626_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio194626_PlaylistManager.createLoadIntent(this,
                                "Audio194626_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        String eventName = eventName();
                        String labelText = getString(R.string.Audio194626_activity_title);
                    }
                }
                return true;
            case MENU_ITEM_START_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Caching starts only for downloadable, non-live items, either through the
                    // bound service or through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case MENU_ITEM_CANCEL_CACHE:
                // A download can be cancelled only through the bound cache service; with no
                // binding the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_ITEM_PLAY:
            case MENU_ITEM_ITEM_PLAY: {
                playTrack(id);

                String eventName = eventName();
                String labelText = getString(R.string.Audio194626_activity_title);
                return true;
            }
            case MENU_ITEM_ITEM_PAUSE: {
                // Pause and stop act only when the selected row is the service's current track of
                // this playlist; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_ITEM_ITEM_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_ITEM_ITEM_RESET: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track, playback seeks to 0 and the cached progress is
                    // zeroed. Any other row only has its stored progress zeroed, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_ITEM_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service or, without a binding,
                        // is sent as a DELETE intent carrying the item URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The flag stays true only when the menu item is missing, so onCreateOptionsMenu can show the
     * spinner later; once the action view is set, the flag is cleared.
     */
    private void startRefreshing() {
        refreshing = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshing = false;
        }
    }

    /**
     * Removes the spinner view if the item exists and always clears the pending request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.share: {
                String trackDesc = "";
                // Share text is built from the service's now-playing text plus a shareable URI.
                // When there is no service track, the local current item is used through
                // describeTrack; if both are empty, a formatted title based on playingIndex is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length()>0 &&
                            !text.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isUriShareable()) {
                            if (trackDesc.length() > 0) {
                                trackDesc += " ";
                            }
                            trackDesc += current.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDesc = describeTrack(playlist.getCurrentItem());
                }
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, TitleFormatter.format(this, playingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so refreshList can scroll
                // back to it after the expand result arrives.
                saveListPosition();
                expandPlaylist();

                String eventName = eventName();
                String labelText = getString(R.string.Audio194626_activity_title);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false, so the superclass also sees the selection.
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // selection goes to the superclass and the mode is left unchanged.
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the visible text instead of queueing several
     * toasts.
     */
    protected void showToast(String message) {
        if (message != null && message.length()>0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // Marks the submenu entry that matches the saved shuffle mode; repeat does the same below
        // with three possible entries.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(subItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Binds both services and registers the receivers on each start; onStop undoes all of it.
     * broadcastManager is set in onCreate, which always runs before the first onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending; onStop resets both
        // flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // Runs before the connection callback in most cases, so the controls first show the
        // disconnected state and are refreshed again in onServiceConnected.
        updateServiceState();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The null checks below cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateServiceState();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When the service already plays the same list, its object is adopted so the
                    // screen and the player share one instance with one cursor. A service with an
                    // empty list receives this playlist. A service playing a different non-empty
                    // list is left alone.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The starting intent's track wins over a pending refresh, and both requests are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets which cache file the service uses and preloads this activity's cache file once
            // bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194626_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }

    };

    /**
     * Redraws the seek bar, time labels, title and buttons from the service. The seek bar is
     * looked up again on every call, because onStop clears it.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disconnected or busy with another playlist: the bar is disabled and zeroed, the
            // times read 0:00, the title shows the no-track placeholder, and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values from the service
                    // and from position broadcasts map directly onto it.
                    int pos = audioService.getDuration();
                    seekBar.setMax(pos);
                    // The title is taken from the service only when none is set or the placeholder
                    // is showing, so error text from a broadcast is not overwritten.
                    if (titleView == null || statusText==null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    String title = "0:00";
                    // A position of -1 is treated as unknown and shown as 0:00 with an empty bar;
                    // a duration of -1 likewise shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        title = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setElapsedTime(title);
                    pos = audioService.getDuration();
                    title = "0:00";
                    if (pos != -1)
                        title = TimeFormatter.format(pos);

                    setTotalTime(title);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, which stops rescheduling
                        // itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing. When playback stops, the loop ends and
     * updateServiceState restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                String title = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    title = TimeFormatter.format(currentPosition);
                } else {
                    // ProgressBar clamps progress into its range, so -1 shows an empty bar.
                    seekBar.setProgress(currentPosition);
                }
                setElapsedTime(title);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int controlsColor;
    private int rotation = -1;

    /**
     * Initial setup in this order: broadcast manager, inflated controls, button listeners and the
     * list, saved state, the autoplay request, then the playlist. Everything that onStart and the
     * receivers use is ready before the first onStart.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194626_activity_title);

        // The controls are a ViewStub filled with the music_controls layout; if inflation yields
        // no view, the stub is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(-1);
            View inflated = musicControlStub.inflate();
            if (inflated == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingRestoredTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState; a pendingItem
        // present means an info fetch was interrupted, and it is resumed when dialog 3 is prepared
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingRestoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingRestoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        refreshPending = false;

        // A new load is started only while the manager is idle; if it is busy, its result arrives
        // through the receiver registered in onStart.
        if (!Audio194626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194626_track_types,
                    R.array.Audio194626_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Requests a maximum age of 0 when the track info dialog was showing or being
                // fetched, and otherwise 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || showingRestoredTrackInfo
                        ? 0 : 24*60*60*1000);
            }
            else {
                // Fixed lists are built from the resource arrays at once with the saved modes and
                // the same id that expandPlaylist uses, then shown directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194626/playlist_662325_661033_194626";
                Playlist.PlaylistExpander filled = expander
                        .fromResources(this,
                        R.array.Audio194626_track_files,
                        R.array.Audio194626_track_titles,
                        R.array.Audio194626_track_descriptions,
                        R.array.Audio194626_track_types
                        );
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                this.playlist = filled.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags come from the saved bundle; on a fresh start they are
            // recomputed, and a running expansion shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194626_track_types,
                        R.array.Audio194626_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio194626_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Reads the display rotation once at creation time and then colors the controls from the
        // theme, with no override.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int which) {
        // Each entry's group is the action and its item id is the track index, which
        // onContextItemSelected reads back. Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem audioItem = playlist.getItem(which);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on telephony devices, matching the refusal in setAsSound.
            if (ringtoneAllowed && isTelephonyDevice()) {
                menu.add(MENU_ITEM_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_ALARM, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, which, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives both configuration changes and
        // leaving the screen.
        saveListPosition();
        retainingConfig = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the trackInfo fields. The artist, album, year, stream and
            // description sections each hide their heading, rule and text when their string is
            // empty. An empty title shows the no-title text.
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                            else {
                                titleText.setText(trackInfoTitle);
                            }
                        }
                        View artistLine = trackInfoView.findViewById(R.id.artist_heading);
                        View artistRule = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistRule != null) {
                                artistRule.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        View albumLine = trackInfoView.findViewById(R.id.album_heading);
                        View albumRule = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumRule != null) {
                                albumRule.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        View yearLine = trackInfoView.findViewById(R.id.year_heading);
                        View yearRule = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearRule != null) {
                                yearRule.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }

                        View scLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scRule = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (scLine != null) {
                                scLine.setVisibility(View.GONE);
                            }
                            if (scRule != null) {
                                scRule.setVisibility(View.GONE);
                            }
                            if (scView != null) {
                                scView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (scLine != null) {
                                scLine.setVisibility(View.VISIBLE);
                            }
                            if (scRule != null) {
                                scRule.setVisibility(View.VISIBLE);
                            }
                            if (scView != null) {
                                scView.setText(trackInfoShoutcast);
                                scView.setVisibility(View.VISIBLE);
                            }
                        }
                        View descLine = trackInfoView.findViewById(R.id.description_heading);
                        View descRule = trackInfoView.findViewById(R.id.description_line);
                        TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descRule != null) {
                                descRule.setVisibility(View.GONE);
                            }
                            if (descView != null) {
                                descView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descRule != null) {
                                descRule.setVisibility(View.VISIBLE);
                            }
                            if (descView != null) {
                                descView.setText(trackInfoDescription);
                                descView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new description
                                    // has been laid out; scrolling earlier would be limited by the
                                    // old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch for pendingItem. The three paths are:
            // live streams through HtmlFetchTask, assets through AssetInfoTask, and anything else
            // through RemoteInfoTask. Each path returns early once a task has been started.
            case 3: {
                final AudioItem requested = pendingItem;
                if (requested != null) {
                    if (requested.type.isLiveStream()) {
                        // A stream whose URL failed last time skips the fetch and opens the dialog
                        // with empty stream information.
                        if (isNewHtmlError(requested.uri)) {
                            pendingItem = requested;
                            HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(requested, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -1 and -3 are remembered as failed; other
                                    // codes allow the next request to try again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callbacks);
                            infoTask = task;
                            task.execute(requested.uri);
                            return;
                        }
                        showTrackInfo(requested, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = requested;
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty or missing info title falls back to the
                                        // playlist title, and a null info leaves album, artist and
                                        // year empty, which hides those sections.
                                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : requested.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requested.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (requested.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String uri = requested.uri;
                            // The asset path is the folder joined with the URI: folder music and
                            // URI a.mp3 give music/a.mp3, while an empty folder leaves the URI
                            // alone.
                            String assetDirectory = playlist != null ? playlist.folder : "Audio194626/playlist_662325_661033_194626";
                            String path = assetDirectory != null && !"".equals(assetDirectory)
                                    ? assetDirectory + "/" + uri : uri;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch then removes the progress dialog and shows a
                            // toast.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_get_track_info, requested.title));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                    infoTask = remoteTask;
                    remoteTask.execute(requested.uri);
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.unknown_failure_getting_selected_item));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Saves everything needed to reopen the info dialog or resume its fetch, the refresh flags and
     * the title. The scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache task, and unbinds
     * both services. It then unregisters all receivers and drops the cached views, so the next
     * onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194626_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Bind flags are reset together so the next onStart binds again; if the connection never
        // completed, serviceBound is still false and bindRequested stays set.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the action: EXPANDED
     * rebuilds from the resources, and SAVED reloads the file with a one-day maximum age. Other
     * statuses trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus state = Audio194626_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
}
