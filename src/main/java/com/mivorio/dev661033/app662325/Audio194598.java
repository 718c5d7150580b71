/*
 * Implements an audio playlist screen that shows a list of tracks, plays them through AudioService
 * and keeps their cache state current through AudioCacheService. The playlist is built in one of
 * two ways. It can be built directly from resource arrays, or it can be loaded or expanded by the
 * Audio194598_PlaylistManager service, which reports back through local broadcasts. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of this, so
 * updates from the services only arrive between those two calls. Several pieces of state are
 * shared. The playlist field may be swapped for the service's own Playlist object. Shuffle and
 * repeat modes are persisted in shared preferences and read back from there. Pending permission
 * requests and track-info dialog contents are kept in fields so they survive dialogs and activity
 * recreation.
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
 * Acts as its own click listener for the transport buttons, and as the PlaylistAdapter's
 * context-menu and row-click listener. The adapter therefore calls back into onCreateItemMenu and
 * onItemClick with a row position.
 */
public class Audio194598 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; in the shown code it is consulted only by
     * shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last accent color painted onto the music_controls bar; applyToolbarColors sets it
     * only when the accent is not -1.
     */
    private int accentLayoutColor;

    /**
     * Receives the local broadcasts from the audio service that onStart registers, and turns each
     * state, position, title or error change into updates of the seek bar, time labels, title and
     * play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Returns early whenever the service is unbound, this screen has no playlist, or the
            // service is playing some other playlist. Broadcasts about another list therefore
            // cannot overwrite this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for null or for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new now-playing text and switches to the pause button.
                    // It also resets the bar and the current time to zero, so a new track does not
                    // start out showing the old track's position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // When stopped, the title is cleared unless it already holds the no_track
                    // string, so a "no track" message stays visible rather than being blanked.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads the duration and position and, while playing,
                    // schedules progressTicker, which moves the bar once per second from then on.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // While paused the current time label starts blinking; stopTimeBlink in the
                    // other states makes it visible and steady again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redraws every row so per-row icons match the new playback state; recyclerView is
                // set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop and may not have been found yet, so position
                // broadcasts are dropped until updateSeekBar finds it again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no_track string. Non-empty text is
                // replaced by an empty title while the service is stopped and the title is not
                // already no_track, which matches what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title untouched.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests that this activity sends to
     * Audio194598_PlaylistManager. The resulting playlist is read from that class's static holder,
     * not from the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // updateService stays true only when the service is bound and either has no
                // playlist or holds one equal to this screen's old playlist. It has to be computed
                // before the playlist field is replaced below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Reads the user's modes from preferences before the swap so that they override
                // whatever modes the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // mergePlaylist carries the service's current track index over into the loaded
                    // list and hands the list to the service, unless the service is playing an
                    // unrelated playlist.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sends the freshly loaded list back to the manager to be written out again
                    // under the same JSON file name.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // updateSeekBar stops the blink, so it has to be restarted here when the
                    // service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also puts the refresh spinner on the menu.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED, except that it does not save (the expand request
                // already asked the manager to save after expanding) and it hides the spinner even
                // when no playlist came back.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194598_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure has visible handling, which is hiding the spinner;
                // load and save failures are ignored. A status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background task that enumerates all the files in a playlist and adjusts their cache
     * status.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it without
         * a null check, and read the activity's fields from the background thread.
         */
        Audio194598 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any cache entry's pinned flag or state changes, and decides in
            // onPostExecute whether the list gets redrawn.
            boolean found = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Quickly determine which item is the current item, if any.
                    boolean activeStream = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this screen's playlist is not the one the service plays, activeStream
                    // is false and the check further down never treats any row as the current
                    // stream.
                    AudioItem curItem = activeStream ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checks isCancelled on each pass, so the cancel(true) in onStop stops the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The item's uri doubles as the cache key for every call to the cache
                        // service in this loop.
                        String fileMask = item.uri;
                        boolean isCurrentStream = item.isSameAs(curItem);

                        // Only entries that the cache service reports as ready are examined; all
                        // others keep their current status.
                        if (activity.audioCacheService.isReady(fileMask)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileMask);
                            // A pinned entry is unpinned once auto caching is turned off or its
                            // file has vanished from disk.
                            if (cacheItem.pinned) {
                                // Unpin it if the file is no longer cached or auto caching is off.
                                if (!(autoCache && activity.isFileCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(fileMask, false);
                                    found = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(fileMask, true);
                                } else {
                                    activity.audioCacheService.updateStatus(fileMask, CacheItem.CacheState.NONE);
                                }
                                found = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading when auto download is on, but only
                            // for items that can be downloaded and are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!activeStream || !isCurrentStream)) {
                                activity.audioCacheService.updateStatus(fileMask, CacheItem.CacheState.STOPPED);
                                found = true;
                            }
                        }
                        // For the current item, the cache state mirrors the service. Playing while
                        // streaming gives STREAMING, playing from a file gives PLAYING, and paused
                        // gives PAUSED; any other state leaves the entry as it is.
                        if (activeStream && isCurrentStream) {
                            // Reflect the playback state of the current item.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.updateStatus(fileMask, newState);
                            found = true;
                        }
                    }
                } else {
                    // The audio service isn't running, so only the cached files need checking.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileMask = item.uri;
                        if (activity.audioCacheService.isReady(fileMask)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileMask);
                            // With no service running, no play states can be refreshed. A pinned
                            // entry stays pinned only while auto caching is on and its file still
                            // exists.
                            if (cacheItem.pinned) {
                                if (autoCache && activity.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(fileMask, false);
                            } else {
                                // Unpinned entries that are not DOWNLOADED are skipped. Downloaded
                                // ones are pinned or reset by the same rule as in the branch
                                // above.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCache && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(fileMask, true);
                                } else {
                                    activity.audioCacheService.updateStatus(fileMask, CacheItem.CacheState.NONE);
                                }
                            }
                            found = true;
                        }
                    }
                }
            }
            // The result is boxed because the task uses the raw AsyncTask type; onPostExecute
            // unboxes it again.
            return new Boolean(found);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            boolean filesChanged = (Boolean) data;
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && filesChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returned as the activity type, and lower-cased by getEventTag into "audio_event".
     */
    private static final String TAG = "Audio";

    /**
     * These codes do three jobs: they are context-menu group ids, values of pendingRequestType,
     * and permission request codes. requestRingtonePermission and onRequestPermissionsResult map
     * 1, 2 and 3 to ringtone, notification and alarm.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. The item id of each menu entry carries the row position, and
     * onContextItemSelected reads it back.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_AUTOPLAY = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. They
     * belong to a separate id space from the menu groups above, so the shared value 2 does not
     * clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it.
     */
    private static final int REQUEST_MANAGE_WRITE_PERMISSION = 50;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one on only one side loses
     * that value on recreation.
     */
    private static final String GettingTrackInfo_KEY = "GettingTrackInfo";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String AUTOPLAY_INDEX_KEY = "AutoPlayTrack";

    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. Several
     * methods compare it with the no_track string before deciding whether to overwrite the title.
     */
    private String statusText;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set as soon as a bind is
     * requested, so onStart does not bind a second time while the first bind is in progress.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Comes from the binder once it is connected and is cleared in onDestroy; code paths test it
     * for null before calling the service.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; cacheServiceBound tracks the binding so onStop unbinds only when
     * bound.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate. The receivers are registered in onStart and
     * removed in onStop, so broadcasts sent in between are not seen.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * onStop cancels the cache sweep and clears this field, so a new sweep can be created on the
     * next start.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Starts at -1 and is the index passed to TitleFormatter.format for the fallback share text
     * when nothing better is available.
     */
    int currentIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist. It can be replaced by the service's instance in onServiceConnected,
     * by the manager's result in PlaylistManagerReceiver, or by the list built in onCreate.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog. The fields below hold the text of the track-info dialog and its
     * scroll offset, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Holds the item whose info is being fetched while the progress dialog is showing. It is saved
     * to the bundle so the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the current info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * playlistExpandable is true when the resource arrays describe a list that the manager must
     * expand and persist; in that case the playlist arrives by broadcast instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * pendingExpand asks for track 0 to start once both the playlist and the service are ready.
     * onCreate sets it to false, and both autoplay paths clear it.
     */
    private boolean pendingExpand;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedNonConfig;

    private CacheCallbacks pendingCacheSession;

    /**
     * Holds a stream URL whose info fetch failed with one of two statuses. isNewHtml then reports
     * that URL as not new, so it is not fetched again. It is volatile so that writes are visible
     * across threads.
     */
    volatile String lastHtml;

    /**
     * View references looked up lazily with findViewById. Some of them are reset to null in onStop
     * or playTrack so that the next access finds the view again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A single Toast is reused, so a quick second message replaces the first instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * shuffleTintColor tints the transport controls and active indicators, and repeatTintColor
     * tints inactive indicators. Both keep these starting values until applyThemeColor, called at
     * the end of onCreate, replaces them.
     */
    private int shuffleTintColor = -536870913;
    private int repeatTintColor = -536870913;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded. startProgressWhenReady remembers a
     * spinner request that arrived before the menu existed, and it is saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;

    /**
     * Feature switches for the context menu. With the values shown, only track info and share are
     * offered, and the three sound actions are skipped.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item shows as an action button or is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Flips on every blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed; it posts dialog work back onto that thread's queue
     * from fetch callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Remember which sound type and row a permission flow is for, across the confirm dialog, the
     * system permission prompt and the settings screen. -1 means no request is pending, and every
     * outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Records the display rotation when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * Read from the launching intent; -1 means no autoplay. Whichever of onServiceConnected or
     * refreshTrackList first has both a playlist and a service uses it, then resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs each time the audio service binds. It takes the service, syncs the seek bar, and works
     * out which Playlist object both sides should use. It then starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. A null result leaves audioService
            // null, which the checks that follow handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Restores the paused-time blink that was lost while the activity was stopped.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list equal to this one,
                // the screen adopts the service's object and gives it to the adapter. If the
                // service's list is missing or empty, this screen's list is handed over. If the
                // service is playing some other non-empty list, neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist object so that both share the same items.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay index takes priority over pendingExpand; both are consumed
                // here so refreshTrackList does not start the same track again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            // The icons are refreshed from the saved modes, whichever playlist ended up shared.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Tells the cache service which data file to use and preloads this activity's own
            // cache file, before anything else queries it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194598_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the pending cache session, because the service it belonged to is gone.
            pendingCacheSession = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the current flag and then flips it, so the label alternates
                // between shown and hidden at the interval BlinkTimer uses.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and current time from the service, then posts itself again 1000 ms later,
     * but only while the service reports playing. It stops rescheduling on pause or stop, or once
     * seekBar is null.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text. With a title it produces "title (artist, album, year)", leaving out empty
     * parts and the parentheses when all three are empty, and then adds the URI after a space if
     * the item allows sharing it. For example, "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". Without a title it uses the URI alone. The result is wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only when the item says it may be shared; the separating space
                // is added only if text came before it.
                if (item.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // An item without a title falls back to its URI whether or not it may be shared.
                // With neither, text stays empty and only the listening_to wrapper remains.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than the given age in
     * milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long expireTimeMilli) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.action.LOAD", null,
                this, Audio194598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194598_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMilli);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream or an item without tags. Stream statistics are used
     * only when shoutcast is non-null and is not the exact instance returned by
     * ShoutcastInfo.empty(), because the comparison is by reference.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        String text;
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a current song title, the dialog title becomes the item title, a blank line and
            // then the song; otherwise it is just the item title.
            trackInfoTitle = shoutcast.getSongTitle().length() > 0
                    ? item.title + separator + separator + shoutcast.getSongTitle()
                    : item.title;
            // Builds five lines: the online or offline status (online for any nonzero
            // streamStatus), current and unique listeners, peak, maximum, and bitrate. Each line
            // is separated by the platform line separator.
            text = new StringBuilder()
                    .append(getString(shoutcast.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are always cleared here, so their rows are hidden in the track
        // info dialog of a stream or of a track whose tags were not read.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the stream fetch result. It clears the task and pending item at once, then posts
     * the dialog swap to uiHandler so that the dialog calls run from that handler's queue.
     */
    final void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog must be removed before the info dialog is shown. The
                    // scroll offset is reset so a new item's description starts at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable and switches to the active tint. Any other mode gets the reset drawable with the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatTintColor;
                    break;
                case SHUFFLE:
                    color = shuffleTintColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and then to the service's list. The service's list is
     * shuffled separately only when its order differs from this one after the first shuffle, or
     * when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously. This matters because getShuffleMode prefers this stored
        // value over the playlist's own field, so later reads see the new mode right away.
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the drawable and tint for the repeat indicator. OFF uses the plain repeat icon with
     * the inactive tint. ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain icon, both
     * with the active tint. Any other mode resets to the inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatTintColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleTintColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleTintColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first so the current playback honours the mode, then this screen's list,
     * the icon and the REPEAT_MODE preference. The toast shows only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when play is true and the service is playing this screen's playlist;
     * otherwise it shows play. When both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean isVisible = play && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks the cache path on disk, which is file I/O on the calling thread.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new. Any other URL is new unless it equals the recorded failed one
     * in lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Last step before setting a sound. Without storage permission it either shows a rationale
     * dialog first or asks the system directly, using type as the request code, and
     * onRequestPermissionsResult finishes the job. With permission already granted it sets the
     * sound at once and clears the pending request.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType as the request code; it equals
                                        // type here, and onRequestPermissionsResult switches on
                                        // it.
                                        ActivityCompat.requestPermissions(Audio194598.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission was already granted.
        switch (type) {
            case PERMISSION_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Prepares newPlaylist to replace the service's list without losing the track the service is
     * on. If the service's list differs from both the old and the new local list, it returns
     * without touching the service. Otherwise it copies the playback state over and hands
     * newPlaylist to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int newIndex = current.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single toast is created lazily and its text
     * replaced, so rapid messages do not stack.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Needed on API 23 and later before a sound can be set. It explains the request, then opens
     * the system write-settings screen for this app. onActivityResult handles the return with
     * REQUEST_MANAGE_WRITE_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // entry; it must match the application id.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_PERMISSION);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The color -1 means the active tint comes from the text color of the toolbar theme; if that
     * theme attribute is absent, the previous active tint is kept. The inactive tint is the
     * theme's secondary text color derived from the active one. Both are then painted onto the
     * controls, and the two indicators get the inactive tint.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                shuffleTintColor = color;
            }
        } else {
            shuffleTintColor = color;
        }
        repeatTintColor = shuffleTintColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            repeatTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), shuffleTintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleTintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleTintColor);
        }
    }

    /**
     * Checks several conditions, in this order, before anything is written: external storage must
     * be mounted, the row must be valid, the item must not be a live stream, and a ringtone needs
     * telephony. Each failure shows its own long toast. The actual work is sent to
     * SetRingtoneService along with the item, folder and sound type.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the row as current even when nothing can be played. Playback starts only if the
     * adapter has an item at that position and a service reference exists. The title view is
     * cleared so the next setTrackTitle finds it again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            // Send the item off to the audio service to start playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // If the connection dropped, it binds again with the play intent. onServiceConnected
            // then refreshes the seek bar, so the direct refresh below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is saved in the bundle even when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps only the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. setAsSound passes only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventTag() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from folder, modes and id only through the manager's static
     * holder. It then asks the manager to fill it from the four resource arrays and save it to the
     * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194598_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194598/playlist_662325_661033_194598";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as the playlist id, the same id the directly built list gets in
        // onCreate.
        expander.id = getClass().getName();
        Audio194598_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194598_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194598_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194598_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194598_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194598_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It restores the
     * scroll position saved by savePosition. Then it may start an autoplay or pending-expand
     * track, but only when the service is stopped or paused on a different list, so current
     * playback is not interrupted.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as the context, the context-menu listener and
            // the row-click listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio194598));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // An autoplay index is used only when the service is stopped or paused on another
                // list. Either way it is consumed, so a later refresh cannot start it again.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without autoplay and without a pending expand there is nothing to start, and
                // pendingExpand is left as it is.
                if (!pendingExpand) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingExpand = false;
        }
    }

    /**
     * A preference file separate from getPreferences, which holds the list position; the shuffle
     * and repeat modes are stored here.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When a preferences object exists the stored name wins, with OFF as the default, so the
     * fallbacks below apply only when there are no preferences. A stored string that is not a
     * RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE wins, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current track. refreshTrackList reads listIndex back to scroll
     * the list.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The central check used all over this class: the service is bound, this screen has a
     * playlist, and the service is playing an equal one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a grant the user can revoke; earlier versions
     * allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, meaning no
     * voice radio, reports false, which disables ringtones on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress view. If the menu does not exist yet, it sets
     * startProgressWhenReady so that onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the bar again on each call. When the service is playing this list it enables seeking,
     * sets the maximum to the duration, fills in the title if none is shown, sets the position and
     * both time labels, starts the ticker while playing and installs the seek listener. Otherwise
     * it resets every control to the no_track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only when no view is cached yet or it shows nothing or
                    // no_track, so an error or status message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String posText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek. setProgress calls from the ticker and
                        // broadcasts report fromUser as false, so they cannot cause seek loops.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels to the manager through its static holder rather than in the intent, so
     * it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.action.SAVE", null,
                this, Audio194598_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194598_playlist.json");
        // Hand the playlist instance off to Audio194598_PlaylistManager.
        Audio194598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current time view has been found. It forces the label visible so a
     * stop in the middle of a blink does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyToolbarColors(int accentColor, int toolbarColor) {
        // An accent of -1 keeps the current controls background; the toolbar color is applied to
        // the tints in every case.
        if (accentColor != -1) {
            accentLayoutColor = accentColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentLayoutColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    /**
     * The group id picks the action and the item id carries the row, which onContextItemSelected
     * reads back. An invalid row gives an empty menu. A missing item still gets the sound and
     * share entries but no track-info entry.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, because setAsSound refuses ringtones on
            // devices without a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return TAG;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventTag();
        getString(R.string.Audio194598_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194598_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the flow moves on to the storage permission step
        // when the write grant now exists and a request is pending; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the bound service. Prev and next go
     * to the service when it is playing this list, and otherwise move the selection locally
     * without playing. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Gives the service this playlist before the play intent, so play resumes this
                // screen's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
                getString(R.string.Audio194598_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // With the service on another list, prev only moves this list's selection and redraws
            // it; playback is not started.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An item id of -1 means no row, so the menu item goes to the base class. Cases that break out
     * of the switch still reach the final return true, so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_TRACK_INFO: {
                // Only stores the item and shows the progress dialog; onPrepareDialog for
                // GETTING_TRACK_INFO_DIALOG then starts the matching fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            case PERMISSION_RINGTONE:
                // Permissions are acquired in order: write-settings first if needed, then storage,
                // then setAsSound. Each step carries the type and row forward in the pending
                // fields.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case PERMISSION_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;

            case PERMISSION_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;

            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playingItem = playlist.getItem(index);
                        if (playingItem != null) {
                            String nowPlaying = describeNowPlaying(playingItem);
                            // Falls back to the formatted currentIndex when the description is
                            // empty.
                            String statusMessage = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, TitleFormatter.format(this, currentIndex))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds a deferred play command for this row and hands it to the cache download, so
            // playback starts once the download allows it. The command carries the playlist id,
            // the manager's action prefix, the title and a second PendingIntent that reloads the
            // saved playlist JSON.
            case MENU_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched to an earlier PendingIntent with an equal intent and reused.
                        int requestCode = IdGenerator.next();
                        Playlist autoPlayPlaylist = playlist;
                        String autoPlayTitle = audioItem.title;

                        // The play command that is sent once the download allows playback.
                        Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (autoPlayPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio194598_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Audio194598_PlaylistManager.createLoadIntent(this, "Audio194598_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Calls the bound cache service directly; otherwise it starts the
                            // service with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventTag();
                            getString(R.string.Audio194598_activity_title);
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case MENU_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are not cached; the menu
                    // item then falls through to the final return.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case MENU_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case MENU_PLAY:
            case MENU_PLAY_TRACK:
                playTrack(index);
                getEventTag();
                getString(R.string.Audio194598_activity_title);
                return true;

            case MENU_PAUSE:
                // Pausing or stopping through the menu applies only to the row that is current in
                // the list the service is playing; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                    return true;
                }
                break;

            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    // For the playing row this seeks to 0 and clears the stored progress. For any
                    // other row only the stored progress is cleared, and only when the cache
                    // service is bound. A redraw follows either change.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound cache service; when unbound it starts the
                        // service with a DELETE intent for the same URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the views, restores saved state, reads the autoplay index, and then gets a playlist.
     * It requests a load when the list is expandable, builds the list directly when it is not, and
     * only restores flags when the manager is already busy. The theme tint is applied last, once
     * every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194598_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required; recyclerView is dereferenced in several methods without a
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo;
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = needTrackInfo;

            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);

            // A fetch that was still running when the activity was destroyed also counts as
            // needing track info, which changes the maximum age of the load request below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo_KEY);
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }

            // Restore any track info dialog contents.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title is shown right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_INDEX_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;
        // If the manager is already loading, for example across a rotation, no second request is
        // sent; its broadcast will still reach the receiver registered in onStart.
        if (!Audio194598_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194598_track_types, R.array.Audio194598_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start uses a one-day maximum age (86400000 ms). When a track-info dialog
                // is showing or pending, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194598/playlist_662325_661033_194598";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio194598_track_files,
                        R.array.Audio194598_track_titles, R.array.Audio194598_track_descriptions,
                        R.array.Audio194598_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the resource arrays. After recreation the
                // restored values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio194598_track_types,
                        R.array.Audio194598_track_files);
            }
            if (Audio194598_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Lets the hardware volume keys control media volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs. The track-info layout is inflated fresh on each creation,
        // and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels
        // the running fetch and removes the dialog, so it is rebuilt the next time.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested earlier is
        // applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch so its callback cannot show a dialog after destruction. It also stops
        // the blinker, whose runnable refers to this activity's views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The repeat items count as handled only when a playlist exists. The shuffle items set
        // handled to false after applying the mode, so the base class also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the re-expansion replaces the list, so
                // refreshTrackList can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventTag();
                getString(R.string.Audio194598_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share: {
                String statusMessage = "";
                // Prefers the service's current text and adds the item URI when it may be shared.
                // It falls back to this list's current item, and then to the formatted
                // currentIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (statusMessage.length() > 0) {
                            statusMessage += " ";
                        }
                        statusMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMessage = describeNowPlaying(playlist.getCurrentItem());
                }
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, TitleFormatter.format(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state on every pause, so a later refreshTrackList
        // scrolls back to it.
        savePosition();
        retainedNonConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog it fills the title, falling back to track_has_no_title, and hides
        // the heading, line and text of each optional row that is empty. For the progress dialog
        // it starts the fetch that suits the pending item.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when a description row is shown,
                    // since it is the long text that scrolls.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Restore the scroll position once the dialog is laid out.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            // With no pending item there is nothing to fetch. The removal is posted so that it
            // runs after the dialog that is being prepared has been shown.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // A live stream gets its statistics through HtmlFetchTask unless its URL is the
                // recorded failure. A recorded URL goes straight to the dialog without statistics.
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int status) {
                            // Only these two status codes keep the url; other errors are ignored.
                            if (status == -3 || status == -1) {
                                lastHtml = url;
                            }
                        }
                    };
                    HtmlFetchTask task = new HtmlFetchTask(callbacks);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }

            pendingTrackInfoItem = item;
            // Fills the dialog from read tags for files and assets. The shoutcast row is cleared
            // so a stream's earlier statistics do not appear.
            TrackInfoListener callbacks = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    pendingTrackInfoItem = null;
                    trackInfoTitle = item.title;
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    trackInfoTask = null;
                    showDialog(TRACK_INFO_DIALOG);
                }
            };
            // Asset paths are the folder joined to the item URI. For example, folder
            // "Audio194598/playlist_662325_661033_194598" and URI "a.mp3" give
            // "Audio194598/playlist_662325_661033_194598/a.mp3"; an empty folder uses the URI
            // alone.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callbacks);
                trackInfoTask = task;
                try {
                    String localUrl = item.uri;
                    String folder = playlist != null ? playlist.folder : "Audio194598/playlist_662325_661033_194598";
                    String path = folder != null && !"".equals(folder) ? folder + "/" + localUrl : localUrl;
                    // openFd throws IOException when the asset cannot be found or opened as a
                    // descriptor, and the catch below handles that.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException ex) {
                    // On failure the dialog still appears, with the title and description only.
                    ex.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                fillTrackInfo(item, ShoutcastInfo.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    return;
                }
            }
            // Items that are neither live streams nor assets have their tags read from their URI
            // by RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(callbacks);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed to requestPermissions, and the row comes from
        // pendingRequestTrack. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status leads to a new
        // expansion and a SAVED status to a one-day load; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194598_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets the
        // flag back to false.
        retainedNonConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a fetch still in flight is saved, so onCreate can tell that track info is needed
        // and restart the fetch.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(GettingTrackInfo_KEY, pendingTrackInfoItem);
        }
        bundle.putString(LAST_HTML_KEY, lastHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is read only while the info dialog is up; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean(REFRESH_PROGRESS_KEY, startProgressWhenReady);
        bundle.putBoolean(REFRESH_ACTION_KEY, refreshNeeded);
        bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // Binds and registers everything that onStop releases, then calls updateSeekBar to bring
        // the controls in line with the service.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The serviceBinding check stops a second bind while the first one is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so play state can be
            // queried right after starting.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver is created only when its field is null, which onStop ensures, so a
            // single receiver of each kind is registered at a time.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194598.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Update the seek bar view and current time view.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Audio194598_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sweep is cancelled so it does not read this activity's fields after the
        // services are unbound.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clears the cached views so they are found again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden here; a restart or a menu rebuild shows it again if expansion is
        // still running.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
