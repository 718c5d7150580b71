/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. onCreate builds
 * the playlist from resource arrays or asks Audio194615_PlaylistManager to load it; onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers; onStop saves state,
 * unbinds and unregisters. Playlists reach the activity as PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcasts, are synced with the service's playlist, and AudioService state and position
 * broadcasts then update the seek bar, title and buttons. The activity also runs a per-track
 * context menu with a runtime-permission chain for ringtone, notification and alarm sounds, and a
 * two-dialog flow that fetches and shows track information.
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
 * The activity is its own click listener for the control buttons, and PlaylistAdapter calls back
 * into it through onCreateItemMenu and onItemClick, passing the adapter position of the row.
 */
public class Audio194615 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener {
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so onCreate must run before them.
     */
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and set to null in onStop so that a running sync stops touching the activity once
	 * the services are unbound.
	 */
	private Audio194615.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
	 * onSaveInstanceState to capture the scroll offset of the info text.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; saved in the bundle and reapplied with a
	 * posted scrollTo when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showItemInfo or showTrackInfo, saved and restored
	 * through the instance bundle, and shown in dialog 2; an empty or null value hides its
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched while progress dialog 3 is up; set before
	 * showDialog(3), cleared when the fetch finishes or is cancelled, and saved as a parcelable so
	 * a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running HtmlFetchTask, AssetInfoTask or RemoteInfoTask; it is cancelled when the
	 * progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose HTML fetch last reported error code -1 or -3; written from the fetch task's error
	 * callback, hence volatile, and checked by isNewHtml so the same URL is not fetched again.
	 */
	volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resource arrays; decides whether the playlist
     * goes through the manager's load, expand and save path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service exist; consumed by
     * refreshList or onServiceConnected, whichever can act first.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Passed to TitleFormatter.format to build fallback share text when no track label is
     * available.
     */
    int selectedIndex = -1;
	/**
	 * Pending ringtone request: code 1, 2 or 3 and the track row, kept while the settings screen
	 * or permission dialog is open; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that quick successive messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	/**
	 * Foreground ARGB colour for the controls; applyThemeColors overwrites it, and it also marks
	 * an indicator as active.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Colour for shuffle and repeat indicators in their inactive state; derived from the toolbar
	 * theme's secondary text colour when that theme exists.
	 */
	private int indicatorColor = iconColor;
	private static boolean firstLaunch = true;
	private int controlsColor;
	/**
	 * serviceConnected is true between onServiceConnected and onStop; serviceBinding is set before
	 * each bindService call so onStart does not bind a second time while a bind is in flight.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; most methods copy
	 * it to a local or check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection; audioCacheBound tells onStart whether to bind and onStop whether to
	 * unbind.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * These flags gate both the context menu entries and their handlers; with the values here,
	 * only the share and info entries appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean showShareAction = true;
    /**
     * Mirror of the text last written to the track title view; saved in the bundle, and compared
     * with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; used to post dialog changes back to it
     * from fetch callbacks and from inside onPrepareDialog.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; once refreshList or
     * onServiceConnected has acted on it, it is reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of the activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();

    /**
     * The refresh action item, or null when the menu is not built yet or the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshing runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is on screen; cleared by its OK and cancel handlers, saved in
     * the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Returns "audio_event"; the name is built at call time from a lower-cased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Converts a position from the service, in the same units as the seek bar's progress, into the
     * label text via TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * shouldRefreshOnPlay always returns true, isLoggingEnabled false, shouldShowNowPlaying true
     * and isCacheEnabled false.
     */
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Because this returns false, every setAutoPlay(isCacheEnabled()) call in onServiceConnected
     * turns the service's auto-play off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Reacts to the playlist manager's broadcasts: installs a loaded or expanded playlist, starts
     * an expansion when loading failed, and stops the refresh spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // play stays true only when the service is bound and either has no playlist or holds
            // one that isSameAs the current one; only then is the new playlist pushed to the
            // service again.
            boolean play = true;
            if ("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // For example, when the service is playing another activity's playlist, isSameAs
                // is false, play becomes false and the service keeps its own playlist.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    play = false;
                }
                // Modes are read from preferences before replacing the playlist, because the
                // loaded object may carry different ones and the stored choice wins.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static holder rather than the
                // broadcast intent; a null result leaves the current playlist and the UI
                // untouched.
                Playlist playlist = Audio194615_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state onto the new object
                    // and hands it to the service, so the highlighted row matches what is playing.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; the expanded path is saved by the manager
                    // itself through the SAVE_AFTER_EXPANDING extra sent in expandPlaylist.
                    savePlaylistState();
                    if (play) {
                        // audioService cannot be null here, because play was set to false whenever
                        // it was null.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    updateNowPlayingUi();
                    isLoggingEnabled();
                    // After a reload while the service is paused on this playlist, the time label
                    // resumes blinking to show the paused state.
                    if ((audioService != null) &&
                            isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same decision as for PLAYLIST_LOADED: push the playlist to the service only when
                // the service has none or holds this same playlist.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    play = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio194615_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (play) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager returned no playlist, so the refresh spinner always
                // stops when expansion ends.
                stopRefreshing();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            }
            else if ("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String result = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.PlaylistManager" +
                                ".extra.STATUS");
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure needs handling, because it is the one that
                        // left the refresh spinner running.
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
     * Registered in onStart for SetRingtoneService's result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls; everything is ignored unless the service is
     * playing this activity's playlist, so events for another playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and name a PlaybackState constant, since
                // Enum.valueOf throws on null or unknown names.
                String stateStr = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.
                        valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button, resets the time to 0:00 and stops
                    // blinking, so a new track never starts with the old position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // On Stopped the title is cleared unless it already shows the no_track
                    // placeholder, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button visible and makes the current time blink until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // Position updates are dropped while the seek bar is unknown, for example after
                // onStop set it to null.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String positionStr =
                            formatTime(position);
                    setTimeCurrent(positionStr);
                    return;
                }
                isLoggingEnabled();
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty text is blanked when
                // the service is stopped and the title is already something other than the
                // placeholder.
                shouldShowNowPlaying();
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles the activity with the service once the bind completes: adopts or supplies the
     * playlist, consumes any pending auto-play request and refreshes the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type throws ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            isLoggingEnabled();
            // Restarts blinking if the service is already paused on this playlist when the
            // activity reconnects.
            if ((audioService != null) &&
                            isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is pointed at it.
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // autoPlayTrack takes precedence over autoPlayFirst; both are cleared after
                // playing so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators reflect the stored modes even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag changes here; audioService and serviceBinding keep their
            // values until onStop or onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * On connection, the cache service is given its current data file name and told to preload the
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194615_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The callbacks are dropped with the connection because they belong to the service
            // instance that went away.
            cacheCallbacks = null;
            isCacheEnabled();
        }
    };

    private CacheCallbacks cacheCallbacks;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views are looked up lazily on first use; onStop sets seekBar and trackTitleView to null so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * BlinkTimer repeatedly runs this toggle; starting from blinkVisible false, the first tick
     * hides the label and sets the flag, the next tick shows it again, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service position into the seek bar and label, and reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Copied to a local because onDestroy can set the field to null between checks.
            AudioService localService = audioService;
            if (localService == null)
                return;
            if (seekBar == null) {
                isLoggingEnabled();
                return;
            }
            final int position = localService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                final String positionStr =
                        formatTime(position);
                setTimeCurrent(positionStr);
            }
            else {
                // A position of -1 means the service has none, so the label falls back to 0:00.
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            if (localService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The activity's playlist; after onServiceConnected or syncServicePlaylist it can be the very
     * object the service holds.
     */
    private Playlist currentPlaylist;

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the URI when it
     * is shareable, all wrapped in the listening_to string; for example title "Song", album "B"
     * and artist "A" give "Song (B, A)". Without a title, the URI alone is used.
     */
    private String getTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        ((album != null) && (album.length() > 0));
                boolean hasArtist =
                        ((artist != null) && (artist.length() > 0));
                boolean hasYear =
                        ((year != null) && (year.length() > 0));
                trackLabel = title;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and fields are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackLabel += artist;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // The URI is appended only for items that allow sharing it, separated from the
                // label by one space.
                if (item.isUriShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
            else {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings
     * and, when the service is bound, with live playback; it returns a Boolean telling
     * onPostExecute whether the list must be redrawn. The activity field must be set before
     * execute, and the activity's fields are read from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio194615 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean refresh = false;
            if ((playlist != null) &&
                    (activity.audioCacheService != null)) {
                // Both settings are read once per pass, so a change made during the pass applies
                // from the next pass.
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is tracked only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in, so isSameAs does not pick a current
                    // row.
                    final boolean playlistActive =
                            activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it at
                    // the next item.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item loses its pin when caching is off or its cached
                                // file no longer exists.
                                if (cacheItem.pinned) {
                                    final boolean keepOk = keepCached &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepOk) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepOk = keepCached &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (keepOk) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above, so this pass acts on the state the item had at its start.
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not downloadable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistActive || !isCurrent) {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current item of the active playlist receives the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playlistActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.updateStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = activity.currentPlaylist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    final boolean keepOk = keepCached &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepOk) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean keepOk = keepCached &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (keepOk) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so it can travel through the raw AsyncTask result type to onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean refresh = ((Boolean)result).booleanValue();
            // A cancelled task still reaches onPostExecute only when cancel arrives after the
            // result; this check keeps it from redrawing then.
            if (!isCancelled()) {
                if (refresh && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the service-resolved
     * path; null or empty names and an unbound service all yield false.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) &&
                (path != null) &&
                (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Before handing a new playlist object to the service, copies over the service's current index
     * and playback state, so the highlight and playback continue where they were. If the service's
     * playlist isSameAs differs, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers in this class pass currentPlaylist, so matches and isSameAs compare
                // against the same object.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the
                    // service's current item; for example, when index 3 holds a different item,
                    // the current item is searched in the new list, first by item and then by URI,
                    // and found at 5, so 5 is used.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the playlist's own index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the playlist is handed
            // over without index reconciliation.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shares the now-playing text through ACTION_SEND. The service's current track is preferred,
     * then the playlist's current item, and the TitleFormatter text is the last fallback.
     */
    private void showShareDialog() {
        String trackLabel = "";
        if ((audioService != null) && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if ((title != null) && (title.length() > 0) &&
                    (!title.equals(getString(R.string.no_track)))) {
                trackLabel =
                        getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.isUriShareable())) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.uri;
            }
        }
        else if ((currentPlaylist != null) &&
                (currentPlaylist.getCurrentIndex() != -1)) {
            AudioItem item = currentPlaylist.getCurrentItem();
            trackLabel = getTrackLabel(item);
        }
        if (trackLabel.length() == 0) {
            trackLabel = getString(R.string.listening_to,
                    TitleFormatter.format(this, selectedIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
        startActivity(intent);
    }

    /**
     * Adapter row tap; negative positions, which RecyclerView reports for detached rows, are
     * ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition < 0)
            return;
        playTrack(adapterPosition);
        getEventName();
        getString(R.string.Audio194615_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194615_activity_title);
    }

    /**
     * Whether ads show is delegated to the shared helper with the key "none".
     */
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
        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            AudioService localService = audioService;
            if (localService != null) {
                // The playlist is pushed before the play intent, so the service plays from the
                // activity's list at its current index, or at index 0 when there is no playlist.
                localService.setPlaylist(currentPlaylist);
                localService.startIndex = 0;
                Intent intent = new Intent(localService.getPlayAction(),
                        null, this, localService.getClass());
                int startIndex = currentPlaylist != null ?
                        currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra(
                        "com.mivorio.dev661033.app662325.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio194615_activity_title);
            }
        }
        else if (id == R.id.pause) {
            AudioService localService = audioService;
            if (localService != null) {
                Intent intent = new Intent(localService.getPauseAction(),
                        null, this, localService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            AudioService localService = audioService;
            if (localService != null) {
                Intent intent = new Intent(localService.getStopAction(),
                        null, this, localService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            AudioService localService = audioService;
            if (isPlaylistActive()) {
                Intent intent = new Intent(localService.getPrevAction(),
                        null, this, localService.getClass());
                startService(intent);
                return;
            }
            // Otherwise only the selection moves within the local playlist and the list is
            // redrawn; nothing starts playing.
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            AudioService localService = audioService;
            if (isPlaylistActive()) {
                Intent intent = new Intent(localService.getNextAction(),
                        null, this, localService.getClass());
                startService(intent);
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist shell
     * carrying folder, modes and id is placed in the manager's static holder first, then the
     * manager is started with the array ids and file name; the result returns as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio194615_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194615/playlist_662325_661033_194615";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id =
                getClass().getName();
        Playlist playlist = expander.build();
        Audio194615_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194615_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194615_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194615_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194615_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                "Audio194615_playlist.json");
        // Tells the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED and
        // ERROR_EXPANDING stop it.
        startRefreshing();
    }

    /**
     * Points the adapter at currentPlaylist, restores the saved scroll position, and consumes any
     * pending auto-play request. A missing RecyclerView makes this return early.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as context, menu listener and click
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio194615));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Uses the activity-private preferences written by saveListPosition, not the shared mode
        // preferences from getPrefs.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts when the service is idle: for example, if it is paused on
                // the same playlist, nothing starts, but the request is still cleared.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; getPreferences(0) is a
     * separate store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev661033.app662325.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored repeat mode with OFF as default; an unknown stored name makes valueOf
     * throw. The playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current track; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == android.support.v7.widget.RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * it; most UI updates and service commands depend on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (currentPlaylist != null) &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, fetches the item through the adapter, and asks the service to play that
     * index. Nothing is sent without an adapter item and a bound service, though the selection is
     * still moved.
     */
    private void playTrack(final int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            // Auto-play is switched off because this start was explicit.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the view up again on its next call.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed immediately.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds a row's context menu; each entry's group id encodes the action and its item id
     * carries the adapter position, which onContextItemSelected decodes. Positions outside the
     * playlist produce an empty menu.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int adapterPosition) {
        AudioItem item;
        if ((currentPlaylist == null) ||
            !currentPlaylist.isValidIndex(adapterPosition)) {
            return;
        }
        item = currentPlaylist.getItem(adapterPosition);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, adapterPosition, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony-capable device, as hasCellular reports.
        if (ringtoneAllowed && hasCellular()) {
            contextMenu.add(1, adapterPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, adapterPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, adapterPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextAllowed) {
            contextMenu.add(4, adapterPosition, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id. Every case that breaks
     * out of the switch still returns true below, so only an item id of -1 and unknown group ids
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int adapterPosition = item.getItemId();
        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Groups 1 to 3 share one flow: with settings write access, storage permission is
            // checked next; without it, the settings screen is requested first. The group id
            // doubles as the permission request code, which onRequestPermissionsResult maps to a
            // RingtoneManager type.
            case 1:	// set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, adapterPosition);
                    }
                    else {
                        ensureSettingsPermission(1, adapterPosition);
                    }
                    return true;
                }
                break;
            case 2:	// set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, adapterPosition);
                    }
                    else {
                        ensureSettingsPermission(2, adapterPosition);
                    }
                    return true;
                }
                break;
            case 3: // set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, adapterPosition);
                    }
                    else {
                        ensureSettingsPermission(3, adapterPosition);
                    }
                    return true;
                }
                break;
            // Shares the row's label as plain text, or shows a toast when there is no playlist or
            // no item.
            case 4:	// share
                if (shareContextAllowed) {
                    Intent intent = null;
                    int messageId = 0;
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(adapterPosition);
                        if (audioItem != null) {
                            String trackLabel = getTrackLabel(audioItem);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to,
                                        TitleFormatter.format(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the row's item and opens progress dialog 3; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6: // track information
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a play intent for the row is wrapped in a PendingIntent that the
            // cache service fires after the download, with a second PendingIntent that reloads the
            // saved playlist. Each PendingIntent gets a fresh IdGenerator request code so the
            // system does not merge it with an earlier one.
            case 11:
                // download and play
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String songTitle = audioItem.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev661033.app662325.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                                adapterPosition);
                        intent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio194615_PlaylistManager.getActionPrefix());
                        if ((songTitle != null) && !songTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", songTitle);
                        }
                        Intent loadIntent = Audio194615_PlaylistManager.createLoadIntent(this, "Audio194615_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the request is made directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the URI and
                            // the auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent(
                                        "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getString(R.string.Audio194615_activity_title);
                        return true;
                    }
                }
                break;
            // Download only, through the bound service or a DOWNLOAD intent with AUTOPLAY false;
            // live streams and non-downloadable items are skipped.
            case 12:
                // download
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the menu action does nothing.
            case 13:
                // cancel download
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
                // play
                playTrack(adapterPosition);
                getEventName();
                getString(R.string.Audio194615_activity_title);
                return true;
            case 15:
                playTrack(adapterPosition);
                getEventName();
                getString(R.string.Audio194615_activity_title);
                return true;
            // Pause and stop act only when the row is the current track of the active playlist;
            // the menu action counts as handled either way.
            case 16:
                // pause
                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(adapterPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // stop
                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(adapterPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Reset playback: for the current track of the active playlist, the service seeks to
            // 0; for any row, the cached progress is set to 0 when the cache service is bound. The
            // list is redrawn when either happened.
            case 18:
                // reset playback
                boolean refresh = false;
                if ((audioService != null) && (currentPlaylist != null)) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(adapterPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        refresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(currentPlaylist.getUri(adapterPosition), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(currentPlaylist.getUri(adapterPosition), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent to the cache service.
            case 19:
                // delete file
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(adapterPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: EXPANDED rebuilds from
     * resources, SAVED reloads the file if it is no older than 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus
                    status = Audio194615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.LOAD",
                null, this,
                Audio194615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                "Audio194615_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static holder, so setPlaylist must precede
     * startService.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.action.SAVE",
                null, this,
                Audio194615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
                "Audio194615_playlist.json");
        Audio194615_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The list position is saved here because onPause is reliably called before the activity can
     * be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; the pending code and row
     * are cleared whatever the result, so a denial ends the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activeNow = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeNow) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeNow) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pins the share action to the toolbar or removes it, keeps or removes the refresh action, and
     * starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(
                R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(
                    R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here; startRefreshing and stopRefreshing depend on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(localMenuInflater, menu);
    }

    /**
     * Cancels any info fetch so its callback cannot open dialogs after destruction, and stops the
     * blink timer.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; modes other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false so the superclass also sees them; repeat entries act
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                showShareDialog();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop sends the service's stop action when bound and counts as handled even when
            // unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position before rebuilding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio194615_activity_title);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result)
                return true;
            return false;
        }
        return true;
    }

    /**
     * From API 23 onward writing system settings needs a user grant; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen; if access was granted, the
     * stored ringtone request continues with the storage permission check, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a device as telephony-capable when TelephonyManager is unavailable or reports any
     * phone type other than NONE.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService. It first
     * requires mounted external storage, a playlist, a valid row, an item that is not a live
     * stream, and for the ringtone type a telephony-capable device; each failure shows its own
     * toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    String message = null;
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                    }
                    else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    if (message != null) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Makes sure storage write permission is granted before setting a sound. The request is
     * recorded first because the answer arrives later through the rationale dialog and
     * onRequestPermissionsResult; when already granted, setRingtone runs at once and the record is
     * cleared.
     */
    private void ensureStoragePermission(final int requestCode,
                                         final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, so it must still hold the code set at the
                                        // start of this method.
                                        ActivityCompat.requestPermissions(Audio194615.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
                return;
            }
            // Without a rationale to show, the system permission dialog is requested directly with
            // the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains the need for settings write access and, on OK, opens the system settings page for
     * this package with request code 50; onActivityResult resumes the stored request.
     */
    private void ensureSettingsPermission(final int requestCode,
                                          final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };
        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Removes the spinner action view and cancels any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the spinner now if the refresh item exists, or sets startProgressWhenReady so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * 0xFFFFFFFF, which is -1 as an int, means take the text colour of the toolbar theme; onCreate
     * passes -1 for that reason. The indicator colour is then the theme's secondary text colour
     * derived from the icon colour, and both colours are applied to the control views.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == 0xFFFFFFFF) { // use toolbar_theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        }
        else {
            this.iconColor = iconColor;
        }
        this.indicatorColor = this.iconColor;
        int indicatorTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (indicatorTheme != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    indicatorTheme), this.iconColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * A toolbarColor of -1 keeps the controls background; the foreground colour always goes to
     * applyThemeColors.
     */
    @Override
    protected final void applyToolbarColors(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            this.controlsColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, stores it
     * in preferences, and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        AudioService localService = audioService;
        Playlist playlist = null;
        if (localService != null) {
            playlist = localService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from the activity's;
            // when both are the same object, which is already shuffled above, a second shuffle is
            // avoided.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null ||
                            !playlist.hasSameOrder(currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active icon colour; other modes reset the drawable and
     * use the dimmer indicator colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, stores it under
     * REPEAT_MODE, and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String message) {
        AudioService localService = audioService;
        if (localService != null) {
            localService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        // OFF shows the plain repeat icon dimmed, ONE_TRACK the single-repeat icon in the icon
        // colour, ALL_TRACKS the plain icon in the icon colour.
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter call replaces this filter, so ALL_TRACKS ends up
                // tinted with iconColor.
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().
                        getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; a back press or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates the shared toast's text and shows it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Binds AudioService with the START action unless already bound or binding, binds the cache
     * service, and registers the three receivers; each receiver is created only when its field is
     * null, which onStop guarantees.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            // The filters accept broadcasts in the default category, and only through
            // LocalBroadcastManager, so only this process's senders reach them.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date at once, before the bind completes; onServiceConnected
        // refreshes them again.
        updateNowPlayingUi();
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate; each must
     * be distinct within the bundle.
     */
    private static final String KEY_PENDING_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, then
     * either builds the playlist from resources or asks the manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194615_activity_title);
        // The stub's layout is replaced by music_controls; an inflated id of -1 keeps the ids
        // declared inside the layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button =
                (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the RecyclerView; later code uses it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // Restores the track info fields, status text and refresh flags; a saved pendingItem also
        // counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem =
                    savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction =
            savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
            savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        // The launching intent may request a track to auto-play with its "AutoPlayTrack" extra.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When no load is running, an expandable playlist is loaded through the manager, with
        // maxAge 0 instead of 86400000 while track info is shown or being restored; a
        // non-expandable one is built directly from the resource arrays and shown at once.
        if (!Audio194615_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio194615_track_types,
                    R.array.Audio194615_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194615/playlist_662325_661033_194615";
                expander = expander.fromResources(this,
                        R.array.Audio194615_track_files,
                        R.array.Audio194615_track_titles,
                        R.array.Audio194615_track_descriptions,
                        R.array.Audio194615_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id =
                        getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio194615_track_types,
                        R.array.Audio194615_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio194615_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private void setTimeCurrent(final String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTimeTotal(final String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the bundle and the placeholder
     * checks always see the latest title.
     */
    private void setTrackTitle(final String titleStr) {
        statusText = titleStr;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleStr);
        }
    }

    /**
     * Also performs the lazy seek bar lookup, since the Stopped broadcast can arrive before
     * updateNowPlayingUi found it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, so a stop never leaves it hidden mid-blink;
     * the timer is stopped only once the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the controls from the service. With the service on this playlist, it sets duration,
     * position, title and buttons, starts the progress loop while playing, and wires user seeking;
     * otherwise it disables the seek bar and shows zero times and the no_track title.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        AudioService localService = audioService;
        if ((localService != null) && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (localService.hasTrack()) {
                seekBar.setMax(localService.getDuration());
                // The service title replaces the current one only when there is no title view yet,
                // no title, or the no_track placeholder, so an error text shown earlier is kept.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(localService.getNowPlayingText());
                }
                String positionStr = "0:00";
                int position = localService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }
                setTimeCurrent(positionStr);
                String totalStr = "0:00";
                int duration = localService.getDuration();
                if (duration != -1) {
                    totalStr = TimeFormatter.format(duration);
                }
                setTimeTotal(totalStr);
                if (localService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on the active playlist; programmatic
                    // setProgress calls from the progress loop do not feed back into the service.
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(localService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops the cached views and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio194615_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section hidden when its text is empty;
     * dialog 3 starts the fetch of information for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    trackInfoTextView.setText(title);
                }
                View sectionHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View sectionLineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.album_heading);
                sectionLineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.year_heading);
                sectionLineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                sectionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                // The saved scroll offset is reapplied only when the description section is shown,
                // since the other two branches return first.
                sectionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                sectionLineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        return;
                    }
                }
                else {
                    if (sectionHeadingView != null) {
                        sectionHeadingView.setVisibility(View.GONE);
                    }
                    if (sectionLineView != null) {
                        sectionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                    return;
                }
                final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll happens after the dialog's layout has measured the
                    // text.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            }
            case 3: {
                final AudioItem itemRef = pendingItem;
                if (itemRef != null) {
                    // Live streams get stream information from an HTML fetch unless their URL is
                    // the last one that failed, in which case empty information is shown at once.
                    if (itemRef.type.isLiveStream()) {
                        String current = itemRef.uri;
                        if (isNewHtml(current)) {
                            pendingItem = itemRef;
                            HtmlFetchTask.ResultCallback htmlCallback =
                                    new HtmlFetchTask.ResultCallback() {
                                        @Override
                                        public void onResult(ShoutcastInfo info) {
                                            showTrackInfo(itemRef, info);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            if (code == -1 || code == -3) {
                                                lastBadHtml = url;
                                            }
                                        }
                                    };
                            HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{current});
                        }
                        else {
                            showTrackInfo(itemRef, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = itemRef;
                        TrackInfoListener infoCallback =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        showItemInfo(itemRef, info != null ? info : TrackInfo.empty());
                                    }
                                };
                        // Assets are opened under the playlist's folder, or the default folder
                        // when there is no playlist; if opening fails, empty information is shown
                        // through a posted call so the dialog is not swapped mid-prepare.
                        if (itemRef.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String path = itemRef.uri;
                                String folder = (currentPlaylist != null) ?
                                        currentPlaylist.folder :
                                        "Audio194615/playlist_662325_661033_194615";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showItemInfo(itemRef, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither streams nor assets are read remotely by URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{itemRef.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * True for a non-null URL other than the one that last failed, so a failing stream is fetched
     * only once in a row.
     */
    private boolean isNewHtml(String currentUrl) {
        return (currentUrl != null && !currentUrl.equals(lastBadHtml));
    }

    /**
     * Replaces the progress dialog with the info dialog for a regular track, using the fetched
     * album, artist and year; the stream section is emptied.
     */
    private void showItemInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        removeDialog(3);
        trackInfoTitle = item.title;
        trackInfoAlbum = info.album;
        trackInfoArtist = info.artist;
        trackInfoYear = info.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Builds the info for a live stream on the handler thread: the song title is appended to the
     * item title after a blank line, and the stream section lists status, listeners and bitrate.
     * Empty or null information, compared by reference to ShoutcastInfo.empty(), shows only the
     * item title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                newLine + newLine +
                                info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus counts as online.
                        shoutcast = getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being kept; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending fetch item, the last failed URL, the info dialog contents and scroll
     * offset, the refresh flags and the status text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem itemRef = pendingItem;
        if (itemRef != null) {
            outState.putParcelable(KEY_PENDING_ITEM, itemRef);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the value saved last time is not written again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
