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
 * Implements the click listener for the control buttons and the adapter's item-click and
 * context-menu callbacks; refreshList passes this activity to the adapter for all three roles.
 */
public class Audio194628 extends MivorioActivity implements 
View.OnClickListener,
PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    
    private static boolean sFirstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of the activity; shouldShowAds asks it
     * whether ads are enabled.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    
    /**
     * Set true when the system retains a non-configuration instance for a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * Playlist object when both hold the same tracks, after which changes made through either
     * reference are seen by both.
     */
    private Playlist playlist;
    
    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from the
     * activity's default getPreferences store, which savePlaybackState and refreshList use for the
     * list position and track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }

    // Screen rotation
    private int screenRotation = -1;
    
    // UI
    private int toolbarBackgroundColor;
    /**
     * Tint for the play, pause, previous and next buttons and the title and time labels; this
     * starting value lasts only until applyThemeColor runs at the end of onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColor first
     * sets it equal to accentColor and then derives it from the toolbar theme.
     */
    private int secondaryColor = -536870913;
    
    /**
     * Last text put on the title label; saved in the instance state so the title survives
     * recreation, and compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    
    /**
     * When true, track 0 is started as soon as both the service and the playlist are available, in
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    
	private Toast toast = null;
    
    /**
     * Null until onServiceConnected and again after onDestroy; every use is guarded because the
     * binder's reference can also yield null.
     */
    private AudioService audioService;
    /**
     * Carries the app-local broadcasts from the audio, ringtone and playlist services to the
     * receivers registered in onStart.
     */
    private LocalBroadcastManager broadcastManager;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * View references are looked up lazily; seekBar and trackTitleView are cleared in onStop so
     * later calls go through findViewById again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager, from onStart
     * to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Whether the next blink tick shows the current-time label; every tick flips it.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time label has been found, so ticks before setCurrentTime
            // first ran leave blinkVisible unchanged.
            if (currentTimeView != null) {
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
     * Each flag decides both whether onCreateItemMenu adds the matching entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;
    
    /**
     * True when the track resources have to be expanded by the playlist manager; it chooses
     * between loading a saved playlist and building one in place, and decides whether onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * Set when a spin was asked for before the refresh menu item existed; onCreateOptionsMenu then
     * starts the spin, which clears it.
     */
    private boolean refreshSpinning;
    
    /**
     * Refresh item from the last onCreateOptionsMenu, or null when the menu has none.
     */
    private MenuItem refreshMenuItem;
    
    private AudioCacheService audioCacheService;
    
    /**
     * Created with the activity, so it posts to the thread that built it; used to move dialog
     * changes from lookup callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Only passed to TitleFormatter when no share text could be built; nothing in this class
     * changes it from -1.
     */
    int currentIndex = -1;
    
    /**
     * Cache reconciliation task that onStop cancels; the fields below hold the track info dialog's
     * contents and are saved across recreation.
     */
    private CacheSyncTask infoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * True while the track info dialog should be showing; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll offset when state is saved.
     */
    private View trackInfoView;

    // Non-null while track info is being retrieved.
    TrackInfoTask pendingTask;
    /**
     * Track whose info is being looked up; saved as a parcelable so a recreated activity still
     * knows which item the progress dialog belongs to.
     */
    AudioItem pendingItem;
    
    /**
     * String compared by isNewHtml: a live stream is looked up again only when its uri differs
     * from it. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    
    /**
     * Permission request waiting on the user, as one of the REQUEST_ codes and a playlist index;
     * -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is started
     * once the service and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Updates the seek bar and current time from the service once, then reposts itself one second
     * later only while the service reports playing, so the loop ends on its own when playback
     * pauses or stops.
     */
    private final Runnable progressUpdater =
    new Runnable() {
        @Override
        public void run() {
            // Without a service or a seek bar nothing is updated and nothing is reposted, which
            // also ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the label shows zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next tick runs on the UI thread.
                        seekBar.postDelayed(Audio194628.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested stops
     * onStart from issuing a second bind while the first is still connecting, and onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    private ServiceConnection serviceConnection = 
    new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The service comes from the reference held by the binder; the checks below allow it
            // to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            
            serviceBound = true;
            // Runs before the playlists are reconciled below, so the controls first reflect
            // whatever playlist the service already had.
            refreshPlaybackUi();
            
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                
                // Only take over the service's playlist if it holds the same tracks.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // If the service holds a different non-empty playlist, neither branch runs:
                    // the service keeps its own list and isPlaylistActive stays false.
                    if (playlist.isSameAs(serviceList)) {
                        // From here both sides share one Playlist object, so the list shows the
                        // service's current index and state.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no tracks, so it takes this activity's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play
                // flag, which starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Re-tints the shuffle and repeat indicators from the stored modes.
            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    
    private CacheCallbacks pendingLoader;
    private boolean cacheServiceBound;
            
    private ServiceConnection cacheServiceConnection = 
    new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Takes the cache service from the binder, then points it at its data file and
            // preloads this activity's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194628_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    
    // ---------------------------------------------------------------
    // ACTIVITY LIFECYCLE callbacks
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194628_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps whatever id its own layout
            // gives it.
            vs.setInflatedId(View.NO_ID);
            View inflatedStub = vs.inflate();
            if (inflatedStub == null) vs.setVisibility(View.GONE);
        }

        // The button fields may already be set, so each is looked up only when null;
        // updatePlayPauseButtons uses the same lazy lookup.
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
        
        // Previous, next, shuffle and repeat need no field, since onClick tells the buttons apart
        // by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain R.id.recycler, since setHasFixedSize and later handlers call it
        // directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Adapter changes do not alter the RecyclerView's own size, so the list need not be
        // remeasured on each data change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // True when a track info lookup was running or its dialog was showing before recreation;
        // it changes the age limit for the playlist load below.
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored; every key must match the one written there
        // exactly, including LastBad7Html.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means the progress dialog was open; onPrepareDialog starts the lookup
            // again from pendingItem when that dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restored after layout by onPrepareDialog; 0 when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the title that was showing before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // refreshSpinning restores a spin that was still waiting for its menu item;
            // needRefresh decides whether the menu keeps the refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the manager is not already loading, either asks it to load the saved playlist or,
        // for tracks that need no expansion, builds the playlist synchronously here.
        if (!Audio194628_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194628_track_types, R.array.Audio194628_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 is 24 × 60 × 60 × 1000 ms, so a saved playlist up to one day old is
                // requested; while track info was showing or pending the limit passed is 0
                // instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // Create a model playlist that has all the tracks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder that relative track paths are resolved against; onPrepareDialog
                // falls back to the same path when playlist is null.
                expander.folder = "Audio194628/playlist_662325_661033_194628";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio194628_track_files, R.array.Audio194628_track_titles, R.array.Audio194628_track_descriptions, R.array.Audio194628_track_types);
                // The stored shuffle and repeat modes are set before build so the new playlist
                // starts with them; its id is this class's name.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                // With a playlist in hand, installs the adapter and runs any pending auto-play.
                refreshList();
            }
        } else {
            // A load is already running and will deliver the playlist by broadcast, so only the
            // flags are set here, and only when no saved state supplied them.
            if (savedInstanceState == null) {
                // Chained assignment gives needRefresh and playlistExpandable the same value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio194628_track_types, R.array.Audio194628_track_files);
            }
            // Shows the spinner again while an expansion runs; with no menu yet, it starts once
            // the menu is created.
            if (Audio194628_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        
        // The volume controls should control music, not ringers.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        
        // The display rotation is read once, when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColor to take the foreground colour from the toolbar theme.
        applyThemeColor(-1);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // Read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds at most once per start; bindRequested stays true until onStop unbinds.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent audioIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed; the service is delivered to
                // serviceConnection.onServiceConnected.
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service arrives in cacheServiceConnection, which prepares its files.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so a repeated onStart cannot register it twice.
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter iter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            iter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            iter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            iter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            iter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iter);
            }
        }
        
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService: set or failed.
            IntentFilter iter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            iter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            iter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iter);
            }
        }
        
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter iter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iter.addAction("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iter.addAction("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iter.addAction("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iter.addAction("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.ERROR");
            iter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iter);
            }
        }
        
        // Brings the controls in line with the service if it is already bound, or resets them
        // otherwise.
        refreshPlaybackUi();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position, playback state and current track on every pause, while the list
        // can still be read.
        savePlaybackState();
		
		retainingInstance = false;
    }
    
	@Override
    protected void onRestart()
    {
        super.onRestart();
        
        // The manager's stored status decides what happens on return: EXPANDED starts a new
        // expansion, SAVED reloads the saved file with a one-day limit, and any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio194628_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Syncs the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Owner whose playlist and services the task reads; it must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Audio194628 activity;
        
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true when any cache entry changed, so onPostExecute knows to redraw the
            // list.
            boolean updated = false;
            // Nothing to reconcile without a playlist or a bound cache service.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) return updated;
            
            // Both settings are read once per run; with caching off, every pinned entry counts as
            // absent from disk and is unpinned.
            boolean cacheAllTracks = CacheSettings.isCacheEnabled();
            boolean autoQueueDownloads = CacheSettings.isAutoDownloadEnabled();
            
            // With the playback service bound, the item being played also gets its live status;
            // the second branch does only the pinned and downloaded reconciliation.
            if (activity.audioService != null) {
                
                // When the service plays a different playlist, the empty item is used so no entry
                // counts as current.
                boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
                int count = activity.playlist.size();
                // isCancelled is checked before every item, so onStop's cancel ends the loop
                // early.
                for (int i = 0; ((i < count) && !isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    
                    String elementName = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);
                    // Only entries the cache service already knows are reconciled.
                    if (activity.audioCacheService.isReady(elementName)) {
                        CacheItem ci = activity.audioCacheService.getItem(elementName);
                        
                        // A pinned entry stays pinned only while caching is on and its file exists
                        // on disk.
                        if (ci.pinned) {
                            boolean existsInCache = cacheAllTracks && activity.isFileCached(ci.fileName);
                            if (!existsInCache) {
                                activity.audioCacheService.setPinned(elementName, false);
                                updated = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean existsInCache = cacheAllTracks && activity.isFileCached(ci.fileName);
                            if (existsInCache) {
                                activity.audioCacheService.setPinned(elementName, true);
                            } else {
                                activity.audioCacheService.updateStatus(elementName, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        
						CacheItem.CacheState curStatus = ci.state;
                        // With auto-download on, queued entries for downloadable, non-live items
                        // are started; this alone does not set updated, so it does not redraw the
                        // list.
                        if (autoQueueDownloads && (curStatus == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (((curStatus == CacheItem.CacheState.PLAYING) || (curStatus == CacheItem.CacheState.STREAMING)) && (!isActive || !isCurrent)) {
                            activity.audioCacheService.updateStatus(elementName, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    // The current track gets STREAMING or PLAYING while the service plays and
                    // PAUSED while it is paused; in any other service state its status is left as
                    // it was.
                    if (isActive && isCurrent) {
                        CacheItem.CacheState newStatus;
                        if (activity.audioService.isPlaying()) {
                            newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            newStatus = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.updateStatus(elementName, newStatus);
                        updated = true;
                    }
                }
            } else {
                
                // Same pinned and downloaded reconciliation as above, without the status updates
                // that need the playback service.
                int count = activity.playlist.size();
                for (int i = 0; ((i < count) && !isCancelled()); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    
                    String elementName = item.uri;
                    if (activity.audioCacheService.isReady(elementName)) {
                        CacheItem ci = activity.audioCacheService.getItem(elementName);
                        if (ci.pinned) {
                            boolean existsInCache = cacheAllTracks && activity.isFileCached(ci.fileName);
                            if (existsInCache) {
                                // Pinned and still on disk: nothing changed, so updated is not
                                // set.
                                continue;
                            }
                            activity.audioCacheService.setPinned(elementName, false);
                        } else {
                            // Entries in any state other than DOWNLOADED need no change here.
                            if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean existsInCache = cacheAllTracks && activity.isFileCached(ci.fileName);
                            if (existsInCache) {
                                activity.audioCacheService.setPinned(elementName, true);
                            } else {
                                activity.audioCacheService.updateStatus(elementName, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            
            return updated;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation, when nothing changed, or once the list is gone.
            if (isCancelled() || !result || (activity.recyclerView == null)) return;
            
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Skipped while the manager is saving or expanding; an expansion from expandPlaylist
        // already asks the manager to save afterwards.
        if (playlistExpandable && !Audio194628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // bindRequested is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropped so the next lookups go through findViewById again; a null trackTitleView also
        // makes refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and any spin still waiting for its menu item.
        stopRefreshSpin();
    }
    
    @Override
    protected void onDestroy() 
    {
        // Cancels a running track info lookup and forgets its item before the activity goes away;
        // the blinker is stopped so it no longer toggles the time label.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Back from the system write-settings screen: if the permission is now held, the stored
        // request goes on to the storage permission check with the same type and track; otherwise
        // it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // They refused. Drop the request.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    // --------------------------------------------------------------------------------------------------------------
    // HELPERS
    
    @Override
    protected final void applyToolbarColors(int bgColor, int fgColor) {
        // -1 keeps the current toolbar background; any other value is stored and painted on the
        // controls bar.
        if (bgColor != -1) {
            toolbarBackgroundColor = bgColor;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        // An fgColor of -1 makes applyThemeColor use the toolbar theme's text colour.
        applyThemeColor(fgColor);
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194628_activity_title);
    }
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    private void applyThemeColor(int fgc) {
        // With -1 the accent becomes the toolbar theme's text colour; if the theme attribute is
        // absent, accentColor keeps its previous value.
        if (fgc == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                fgc = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = fgc;
            }
        } else {
            accentColor = fgc;
        }
        
        // The secondary colour starts equal to the accent and is replaced by the theme's secondary
        // text colour, derived from the accent, whenever the theme exists.
        secondaryColor = accentColor;
        int theme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme2), accentColor);
        }
        
        // Playback buttons and labels take the accent; the shuffle and repeat indicators take the
        // secondary colour, which updateShuffleIcon and updateRepeatIcon switch to the accent
        // while their mode is on.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(accentColor);
        }
    }
    
    @Override
    public void onClick(View view) 
    {
        if (view == null) return;
        
        int viewId = view.getId();
        
        // Hands the whole playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist; the service is started, not only bound, so it keeps
        // running after this activity unbinds.
        if (viewId == R.id.play) {
            if (audioService != null) {
                
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int n = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", n);
                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                getEventName();
                getString(R.string.Audio194628_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track; otherwise
            // only the local playlist's position moves and the list is redrawn to show it.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local playlist advances as a manual step.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode is treated like
            // SHUFFLE and switches back to SEQUENTIAL.
            Playlist.ShuffleMode prev = getShuffleMode();
            if (prev == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast naming the new
            // mode.
            Playlist.RepeatMode prevMode = getRepeatMode();
            switch (prevMode) {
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
    
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // Dialog IDs
    
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int READING_TRACK_INFO_DIALOG = 3;
    
    // ---------------------------------------------------------------
    // CONTEXT MENU PART
    
    private static final int DOWNLOAD_CONTEXT_MENU_ID = 11;
    /**
     * Group ids for the download and playback entries, kept apart from the groups 1 to 4 and 6
     * used in onCreateItemMenu because onContextItemSelected dispatches on the group id.
     */
    private static final int PRE_DOWNLOAD_CONTEXT_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ID = 13;
    private static final int PLAY_CONTEXT_MENU_ID = 14;
    private static final int PLAY_LATER_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_CONTEXT_MENU_ID = 17;
    private static final int REPLAY_CONTEXT_MENU_ID = 18;
    private static final int DELETE_CACHED_FILE_CONTEXT_MENU_ID = 19;

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        
        // Every entry uses the row position as its item id, so onContextItemSelected gets the
        // track index from getItemId and the action from getGroupId.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, as setAsRingtone checks again.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        int index = item.getItemId();
        // An id of -1 carries no row position, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info is handled before the switch: the item is stored for onPrepareDialog, which
        // starts the lookup when the progress dialog is shown.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem current = playlist.getItem(index);
                if (current != null) {
                    current.type.isLiveStream();
                    pendingItem = current;
                    showDialog(READING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need write-settings first; if it is held the storage check follows at
            // once, otherwise the system settings screen opens and onActivityResult continues the
            // chain.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                }
                return true;
            // Shares a text description of the chosen row's track, not of the track the service is
            // playing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(index);
                        if (current != null) {
                            String sharedText = describeNowPlaying(current);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, com.mivorio.dev661033.app662325.TitleFormatter.format(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the track and has the cache service start it when done, through a
            // PendingIntent aimed at AudioService with the play action and this track's index.
            case DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Intent that plays the track once the download completes
                        int curTrackFlags = IdGenerator.next();
                        Playlist curPlaylist = playlist;
                        String name = item2.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (curPlaylist != null) {
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194628_PlaylistManager.getPrefix());
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", name);
                        }
                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load the saved playlist file.
                        Intent load = Audio194628_PlaylistManager.createLoadIntent(this, "Audio194628_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, curTrackFlags, intent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when there is one, else starts it with
                            // an equivalent DOWNLOAD intent carrying the uri, the autoplay flag
                            // and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio194628_activity_title);
                            return true;
                        }
                        // Reached only when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Downloads without autoplay; live streams and items that cannot be downloaded are
            // ignored.
            case PRE_DOWNLOAD_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                            return true;
                        }
                        Intent intent2 = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                        intent2.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                        startService(intent2);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case CANCEL_DOWNLOAD_CONTEXT_MENU_ID:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                return true;
            case PLAY_CONTEXT_MENU_ID:
            // Both entries start the track at once.
            case PLAY_LATER_CONTEXT_MENU_ID:
                playTrack(index);
                
                getEventName();
                getString(R.string.Audio194628_activity_title);
                return true;
            case PAUSE_CONTEXT_MENU_ID:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case STOP_CONTEXT_MENU_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case REPLAY_CONTEXT_MENU_ID:
                // For the current track of the active playlist, seeks to 0 and resets the stored
                // progress; for any other track only the stored progress is reset, which needs the
                // cache service. The list is redrawn when anything changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean needsRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case DELETE_CACHED_FILE_CONTEXT_MENU_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        Intent intent2 = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                        startService(intent2);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public final void onItemClick(int index) {
        // Playing a row also moves the playlist's current index to it.
        if (index < 0) return;
        playTrack(index);
        
        getEventName();
        getString(R.string.Audio194628_activity_title);
    }
    
    /**
     * Codes 1 to 3 serve both as the pending request type and as the requestPermissions code, so
     * onRequestPermissionsResult switches on them directly; 50 marks the write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private void requestWriteSettingsPermission(int type, int index) {
        
        // Stored before the dialog so onActivityResult can continue the same request after the
        // settings screen.
        pendingRequestType = type;
        pendingTrackIndex = index;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    // Opens this app's entry in the system write-settings screen; the result comes
                    // back to onActivityResult with REQUEST_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                    // Cancel, or any other button, drops the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; otherwise a phone type of NONE
        // means no radio.
        return (mgr == null) ? true : (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private void checkStoragePermission(int type, int index) {
        
        // Remembered so onRequestPermissionsResult knows which track to use.
        pendingRequestType = type;
        pendingTrackIndex = index;
        
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first; its OK button requests the
            // permission with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio194628.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // On a first request, or after the user chose not to be asked again, the system is
                // asked directly; the answer comes to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: maps the request type to its RingtoneManager type and
            // applies it now, then clears the pending request.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
                case REQUEST_NOTIFICATION_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case REQUEST_ALARM_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, so its length is checked before
        // the first result is read.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, so a later request starts fresh.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    private void setAsRingtone(int index, int ringtoneType) {
        
        // Checked first; without mounted external storage a toast names the sound type and nothing
        // is started.
        String externalStorage = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                // An out-of-range index gives no item and leads to the error toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean deviceHasTelephony = hasTelephony();
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on any device.
                        if (deviceHasTelephony || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService does the work and reports through the
                            // RINGTONE_SET and ERROR broadcasts registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeName(int type) {
        // Java matches case labels regardless of their order, so the default listed first only
        // catches types other than the three below, and throws for them.
        switch (type) {
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Pins the share item to the action bar with its icon; when sharing is not in the menu the
        // item is removed.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only while needRefresh is set; a spin asked for before the menu
        // existed is started now that the item is known.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // checks the on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menuItems = menuItem.getSubMenu();
            if (menuItems != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = menuItems.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuItems = menuItem.getSubMenu();
            if (menuItems != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = menuItems.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    // ---------------------------------------------------------------
    // OPTIONS MENU callbacks
    
    private void savePlaylist() {
        
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts; the file name must match the one loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.action.SAVE", null, this, Audio194628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194628_playlist.json");
        Audio194628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void expandPlaylist() {
        
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194628_PlaylistManager.class);
        // Unlike onCreate, no fromResources call is made here; the manager gets the resource array
        // ids in the extras below and fills the playlist itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194628/playlist_662325_661033_194628";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        
        Audio194628_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194628_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194628_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194628_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194628_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194628_playlist.json");
        // Asks the manager to save once expansion ends, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops this spin.
        startRefreshSpin();
    }
    
    // Without a menu item yet, remembers to start spinning once the menu is created.
    private void startRefreshSpin() {
        boolean spinPending;
        if (refreshMenuItem != null) {
            // Replaces the item's icon with the refresh_action_view layout while the work runs.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            spinPending = false;
        } else {
            spinPending = true;
        }
        refreshSpinning = spinPending;
    }
    
    private void stopRefreshSpin() {
        // Restores the item's normal icon and cancels any spin still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus its current item's shareable uri,
                // otherwise describes the playlist's current item, and uses the TitleFormatter
                // text as the last fallback.
                String sharedText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared.
                    if ((serviceText != null) && (serviceText.length() > 0) && !serviceText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUriShareable()) {
                        if (sharedText.length() > 0) {
                            sharedText += ' ';
                        }
                        sharedText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, com.mivorio.dev661033.app662325.TitleFormatter.format(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first; the expanded playlist replaces the current one
                // when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio194628_activity_title);
                handled = true;
                break;
            default:
                break;
        }
        
        // Unhandled items, including both shuffle choices, go to the superclass, whose answer is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    // ---------------------------------------------------------------
    // BACKUP PART
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        
        // Saved only while a lookup runs; its presence makes onCreate treat track info as pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Saved so a spin still waiting for its menu item starts after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onUserLeaveHint() 
    {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated each time the dialog is created; the reference is kept for
                // onPrepareDialog and for reading the scroll offset when state is saved.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag that onPrepareDialog and
                        // onSaveInstanceState check.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            case READING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the lookup; removeDialog
                        // discards the dialog so it is created afresh next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(READING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) return;
            
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, stream info and description, shows
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the description's
                            // height is known; it restores the offset saved across recreation, or
                            // 0 for a fresh lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == READING_TRACK_INFO_DIALOG) {
            // The item stored by onContextItemSelected or restored from saved state.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    // With no item the progress dialog is removed from a posted runnable, after
                    // onPrepareDialog has returned.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(READING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            
            // Live streams get stream statistics from HtmlFetchTask instead of tag metadata.
            if (item.type.isLiveStream()) {
                // Skip the lookup when this stream's page already failed to parse.
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String html, int code) {
                            // Records the string the task reports with its error; isNewHtml
                            // compares later item uris against it.
                            lastBadHtml = html;
                        }
                    };
                    
                    HtmlFetchTask task = new HtmlFetchTask(callbacks);
                    // Kept in pendingTask so cancelling the progress dialog or destroying the
                    // activity can cancel it.
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                }
                // The lookup is skipped and the dialog shows the item's own title and description
                // with no stream section.
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }

            pendingItem = item;

            // Item metadata wins over the looked-up tags: an item with an empty artist and tag
            // artist X shows X, while a non-empty item artist is kept; album and year work the
            // same way.
            TrackInfoListener callbacks = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    trackInfoTitle = item.title;
                    trackInfoAlbum = ((item.album != null) && item.album.length() > 0) ? item.album : info.album;
                    trackInfoArtist = ((item.artist != null) && item.artist.length() > 0) ? item.artist : info.artist;
					trackInfoYear = ((item.year != null) && item.year.length() > 0) ? item.year : info.year;
                    // Non-stream tracks have no stream section.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;

                    pendingTask = null;
                    pendingItem = null;
                    // Posted to the main-thread handler so the dialog switch runs on the UI thread
                    // whichever thread calls back.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(READING_TRACK_INFO_DIALOG);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            };
            
            // Asset tracks are read through a file descriptor under the playlist folder; all
            // others go to RemoteInfoTask by uri.
            if (item.isAsset()) {
                AssetInfoTask task2 = new AssetInfoTask(callbacks);
                pendingTask = task2;
                
                try {
                    String fullPath = item.uri;
                    String folder = playlist != null ? playlist.folder : "Audio194628/playlist_662325_661033_194628";
                    // Example: folder Audio194628/playlist_662325_661033_194628 and uri a.mp3 open
                    // Audio194628/playlist_662325_661033_194628/a.mp3; a null or empty folder
                    // leaves the uri unchanged.
                    if ((folder != null) && !"".equals(folder)) {
                        fullPath = folder + "/" + fullPath;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(fullPath);
                    task2.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                    }
                }
                return;
            }
            RemoteInfoTask task2 = new RemoteInfoTask(callbacks);
            pendingTask = task2;
            task2.execute(item.uri);
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending lookup at once; the dialog switch is posted to the main-thread
        // handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(READING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null counts as not new, so a live
     * item without a uri is never looked up.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Compared by reference with ShoutcastInfo.empty(), so only that exact object skips the
        // stream section.
        if ((info != null) && (info != ShoutcastInfo.empty())) {

            String linesep = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line separators, then S; an empty
            // song title leaves just T.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + linesep + linesep + info.getSongTitle() : item.title;

            // A non-zero streamStatus reads as online.
            String statusMessage = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            
            // Five lines: status, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
            .append(statusMessage)
            .append(linesep)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
            .append(linesep)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
            .append(linesep)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
            .append(linesep)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
            .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Empty artist, album and year hide those sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
		trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isFileCached(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the file is checked
        // on disk at the path the service builds for it.
        if ((audioCacheService == null) || (fileName == null) || (fileName.length() == 0)) return false;
        
        String filePath = audioCacheService.getFilePath(fileName);
        File file = new File(filePath);
        return file.exists();
    }
    
    private boolean canWriteSettings() {
        // Before API 23 write-settings is granted at install time, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private void savePlaybackState() {
        
        // Nothing to save before onCreate has made the layout manager.
        if (layoutManager == null) return;
        
        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The state is stored by enum name, with the current track index; commit
                    // writes synchronously.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    private void refreshList() {
        
        if (recyclerView == null) return;
        
        // The adapter is created once with this activity as its click and menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194628));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls to the row saved by savePlaybackState, or 0 if none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist == null) return;
        
        // Without a service the auto-play requests stay set for onServiceConnected to run.
        if (audioService != null) {
            
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a service paused on this playlist, or playing anything, is left alone,
                // and autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service's playlist is this one; exactly one of
        // the two buttons is visible when both exist.
        final boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void setTrackTitle(String title) {
        
        // Stored even when the view is absent, so the text is still saved with the instance state.
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void resetSeekBar() {
        
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            // Returns the bar and the current-time label to zero, looking the bar up if onStop
            // cleared it.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private void setCurrentTime(String timeString) {
        
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    
    private void setTotalTime(String timeString) {
        
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            // SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any
            // other mode show the shuffle drawable in the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
            // accent tint, OFF and any other mode with the secondary tint.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlinking() {
        // Started when the service is paused on this playlist, so the time label blinks until
        // playback resumes or stops.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }
    
    private void stopBlinking() {
        
        // Needs the time label, and forces it visible since the blinker may have stopped while it
        // was hidden.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistActive() {
        // True only while the bound service holds a playlist with the same tracks as this one.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Hands a new playlist model to the service while carrying over the track position and
     * playback state the service already has.
     */
    private void applyPlaylist(Playlist model) {
        
        if ((audioService != null) && (model != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist does not match this activity's, the model is applied
                // only if it has the same tracks as the service's list; otherwise the method
                // returns and the service keeps its list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(model)) {
                        return;
                    }
                    int position = current.getCurrentIndex();
                    // The service's own index is kept only if the item there is the service's
                    // current item; else that item is looked up in the model, first as an item and
                    // then by uri, and -1 results when the service has no current item.
                    if ((position == -1) || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
                        AudioItem oldCurrent = audioService.getCurrentItem();
                        if (oldCurrent != null) {
                            position = model.indexOf(oldCurrent);
                            if (position == -1) {
                                position = model.indexOfUri(oldCurrent.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position not found in the model leaves the model's current index
                    // unchanged.
                    if (model.isValidIndex(position)) {
                        model.setCurrentIndex(position);
                    }
                }
                // The model takes the service's playback state.
                model.playbackState = audioService.getState();
            }
            audioService.setPlaylist(model);
            audioService.startIndex = 0;
        }
    }
    
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, item or service nothing is sent,
        // though the playlist's current index has already changed.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, binds with the same play intent; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    private void refreshPlaybackUi() {
        // Looked up every time, so the seek bar cleared in onStop is found again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        
        // Not bound, or playing another playlist: the controls are reset, the title shows no_track
        // and blinking stops.
        if ((audioService == null) || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack()) {
                // The duration becomes the seek range, so progress values share the units
                // getPosition returns.
                seekBar.setMax(audioService.getDuration());
                
                // The title is replaced only when no real title is showing, so a message set
                // earlier, such as an error, is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls from this class also reach the
                    // listener, with fromUser false.
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            // Applied to the service, the local playlist and the icon, then stored under
            // REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String preferenceValue = repeatMode.name();
                editor.putString("REPEAT_MODE", preferenceValue);
                editor.commit();
            }
        }
        
        // A null or empty toast text, as the options menu passes, shows nothing.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default; valueOf throws IllegalArgumentException for a stored name that
            // is not a RepeatMode constant.
            String preferenceValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(preferenceValue);
        }
        
        // Reached only when getPrefs returned null, since valueOf never returns null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local playlist each time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            
            serviceList.shuffleMode = shuffleMode;
            
            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // local one, or there is no local playlist, so a list shared with the service is not
            // shuffled twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) 
            && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String preferenceValue = shuffleMode.name();
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", preferenceValue);
                editor.commit();
            }
        }
        
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String preferenceValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // SEQUENTIAL is the default; valueOf throws for a stored name that is not a
            // ShuffleMode constant, and the null fallback below runs only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferenceValue);
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Example: title Song, artist A and album B give Song (A, B), then a space and the uri when it
     * is shareable; without a title only the uri is used; the result is always wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String yearString = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (yearString != null) && (yearString.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + yearString;
                        }
                    } else if (hasYear) {
                        title += yearString;
                    }
                    title += ")";
                }
                if (item.isUriShareable()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, description);
    }
    
    private void showToast(String toastText) {
        
        if ((toastText != null) && (toastText.length() > 0)) {
            // Reuse a single toast so only one is shown at a time
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    /**
     * Asks the manager for the saved playlist file no older than maxAgeMillis; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.action.LOAD", null, this, Audio194628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194628_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Lowercases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and holds
                // no playlist or one with the same tracks as the old local playlist, so the
                // service moves to the new object only if it was following this list.
                boolean syncService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through its static current-playlist slot, not
                // through the intent.
                Playlist loaded = Audio194628_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Written back at once, so the saved file carries the current modes.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist makes the time label blink, as after
                    // connecting.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without saving, since expansion was started with
                // SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came back.
                boolean syncService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio194628_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR only an ERROR_EXPANDING status matters,
            // stopping the spinner, and valueOf throws for a status name that is not a
            // PlaylistStatus constant.
            if (!"com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app662325.Audio194628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is unbound or holds a different
            // playlist.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the new title and the pause button and zeroes the progress
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: resets the seek bar and blanks a real title, leaving the no_track
                    // text alone.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh sets duration and position and restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and a real title is showing.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
