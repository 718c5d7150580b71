/*
 * Shows a fixed audio playlist in a RecyclerView under a music control bar, and drives playback
 * through a bound AudioService and a download cache through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when it is expandable, by a playlist
 * manager service that loads or expands it in the background and answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers;
 * onStop saves an expandable playlist, unbinds and unregisters, so service references are only
 * live between those calls. The audio connection reconciles the activity's playlist with the
 * service's, and AudioServiceReceiver updates the controls only while the service plays this
 * playlist. Context menu entries start services for sound settings, sharing, track info dialogs
 * and cache work, while shuffle and repeat modes live in a named private preferences file.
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
 * Serves as the click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so onClick, onItemClick and onCreateItemMenu are where user actions
 * on the bar and the list come in.
 */
public class Audio194608 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Handed to TitleFormatter.format to build the fallback share text when no track text could be
     * made; the constructor sets it to -1.
     */
    int titleIndex;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a fresh now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * Last background color applied to the control bar by applyToolbarColors; it is only written
     * when that call passes a value other than -1.
     */
    private int controlsBackground;
    /**
     * Sound type (1, 2 or 3) and track index of a set-as-sound request that waits on a permission
     * dialog or the write-settings screen; the two are reset to -1 together whenever the request
     * ends, is refused or is carried out.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, and the null check in onStart keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gates for the context menu entries added in onCreateItemMenu and checked again in
     * onContextItemSelected; the constructor turns share on and the three sound entries off.
     */
    private boolean alarmEnabled;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu.
     */
    private boolean showShareAction;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; it makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and carried across
     * recreation.
     */
    private boolean needsRefresh;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready, when no
     * explicit autoPlayTrack is given; onCreate resets it and it is cleared as soon as it is acted
     * on.
     */
    private boolean autoPlayPending;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks cacheCallbacks;
    /**
     * Root view of the track info dialog, kept so its scroll position can be read in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved while the dialog shows, applied again after
     * the dialog is filled, and reset to 0 whenever a new track's info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean trackInfoShowing;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Tint colors for the control bar: primaryColor for buttons, texts and enabled modes,
     * secondaryColor for mode indicators that are off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Content of the track info dialog, filled by setTrackInfo for live streams or by the
     * TrackInfoListener for files, and carried across recreation through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog; it is saved as a parcelable,
     * so a non-null value after recreation means a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose Shoutcast page failed or gave no data, so the next info
     * request for it skips the fetch; volatile, so a write from one thread is visible to a read on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical layout whose first fully visible row is saved in saveListIndex and scrolled back to
     * in refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding is
     * set when bindService is called so onStart does not bind a second time while a connection is
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Playlist shown in the list; it can be replaced by the manager's playlist, or by the
     * service's object when both have the same contents.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is used
     * once, in onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most uses check it
     * directly or go through isQueueActive, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True when a refresh spin was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spin then, and the value is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Cache service taken from its binder; cacheServiceBound mirrors the connection and keeps
     * onStart from binding twice.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background cache pass; onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Control views looked up lazily; onStop drops trackTitleView and seekBar, and they are found
     * again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh item of the current options menu, or null when it was removed; startRefreshAnimation
     * needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so each message updates the same toast.
     */
    private Toast toast;

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Drives the blinking current-time label while the service is paused on this playlist; blinkOn
     * is the visibility the next tick applies.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkOn;

    /**
     * Created during construction on the main thread, so runnables posted to it run there; fetch
     * callbacks use it for UI work.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second to move the seek bar while playing.
     */
    private Runnable progressRunnable;

    /**
     * One helper shared by all instances; it answers shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
        new MivorioActivity.ActivityHelper();
    private static boolean enabledByDefault = true;

    /**
     * Sets defaults and creates the two service connections, the blink timer and the progress
     * poller; all of them must exist before onStart binds the services.
     */
    public Audio194608() {
        blinkOn = false;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        titleIndex = -1;
        lastBadHtml = null;

        displayRotation = -1;

        playerType = PlayerType.STREAM;

        // Initial tint colors; applyThemeColor in onCreate always replaces secondaryColor, and
        // replaces primaryColor when a color is passed or the toolbar theme resolves.
        primaryColor = -536870913;
        secondaryColor = -536870913;

        autoPlayTrack = -1;
        serviceBound = false;
        serviceBinding = false;

        toast = null;

        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        showShareAction = true;

        // Connection to AudioService; its callbacks arrive on the main thread after bindService in
        // onStart or playTrack.
        audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service) {
                    // The binder only holds a reference to the service, so get() can give null,
                    // which is why audioService is checked before use below.
                    audioService =
                        (AudioService) ((ServiceBinder) service).serviceRef.get();
                    // Marked bound before the refresh so playTrack and onStart see the connection
                    // from here on.
                    serviceBound = true;

                    // Shows either live controls or the disabled state, depending on whether the
                    // service plays this playlist.
                    refreshMusicControls();

                    // Resumes the blinking time when the service is paused on this very playlist,
                    // as after the activity was recreated during a pause.
                    if (audioService != null) {
                        if (isQueueActive() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }

                    // Reconciles the two playlists: a service with no list receives the
                    // activity's, a service with the same contents lends its object to the
                    // activity and adapter, and a service playing anything else keeps it, which
                    // leaves isQueueActive false.
                    if (playlist != null && audioService != null) {
                        Playlist audioServicePlaylist =
                            audioService.getPlaylist();
                        if (audioServicePlaylist == null ||
                            audioServicePlaylist.size() == 0) {
                            // The service has no playlist yet, so give it ours.
                            audioService.setPlaylist(playlist);
                            // Each hand-over in this class pairs setPlaylist with startIndex = 0;
                            // here autoplay is also switched off so the service does not start
                            // playing by itself.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(audioServicePlaylist)) {
                            // Same contents: use the service's playlist object.
                            playlist = audioServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter must show the same object the service advances,
                            // otherwise highlighted rows would follow the old copy.
                            PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(
                                    audioServicePlaylist);
                            }
                        }

                        // An explicit track from the intent wins over autoPlayPending, and both
                        // are cleared so the start happens once; playTrack reads the item from the
                        // adapter, so it only starts when the adapter is already set.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Icons come from the stored preferences, so they are right even when the
                    // service plays another playlist.
                    refreshModeIndicators();
                }

                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

        // Connection to AudioCacheService; on connect it tells the service which files to use.
        cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service) {
                    audioCacheService =
                        (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    // Marked bound so onStart does not bind again and onStop knows to unbind.
                    cacheServiceBound = true;

                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.preload("Audio194608_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    cacheCallbacks = null;
                }
            };

        // Each tick flips the current-time label: blinkOn starts false, so the first tick hides
        // the label, the second shows it, and so on until stopBlinking shows it for good.
        blinkTimer =
            new BlinkTimer(new Runnable() {
                    @Override
                    public final void run() {
                        if (currentTimeView != null) {
                            if (blinkOn) {
                                currentTimeView.setVisibility(
                                    View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(
                                    View.INVISIBLE);
                            }

                            blinkOn = !blinkOn;
                        }
                    }
                });

        // Runs through the seek bar's postDelayed and schedules itself again after 1000 ms only
        // while the service reports playing, so it stops by itself on pause or stop.
        progressRunnable =
            new Runnable() {
                @Override
                public final void run() {
                    // After onDestroy nulls the service, a run still waiting ends here without
                    // touching views.
                    if (audioService == null) {
                        return;
                    }

                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();

                        // A position of -1 means the service has none, and the label then shows
                        // 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(
                                currentPosition);
                            setCurrentTime(
                                TimeFormatter.format(
                                    currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);

                            setCurrentTime("0:00");
                        }

                        // Only the playing state schedules the next run; refreshMusicControls
                        // posts it again when playback resumes.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(
                                progressRunnable, 1000);
                        }

                        return;
                    }

                }
            };
    }

    /**
     * Names of activity classes, read from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    /**
     * Type tag the base class asks for.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194608_activity_title);
    }

    /**
     * The shared helper answers for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Layout the base class installs.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved state, then either builds the playlist at once or asks the
     * manager service for it; the services are bound later, in onStart, so nothing here can reach
     * them yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194608_activity_title);

        // The control bar is a ViewStub, so it is inflated before any control is looked up; with
        // View.NO_ID the inflated root keeps the id from its own layout.
        ViewStub stub =
            (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need this activity as their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn =
            (ImageButton) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is required: the lines below call it without a null check.
        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;

        // Keys read here must match those written in onSaveInstanceState; a key that differs gives
        // back null, false or 0.
        if (savedInstanceState != null) {
            trackInfoShowing =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Records whether a track info fetch was in progress, which changes the playlist age
            // limit below.
            gettingInfo = (pendingItem != null);

            trackInfoTitle =
                savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");

            // Puts back the title text shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needsRefresh =
                savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // The launching intent may name a track to start once the service and playlist are ready.
        Intent startIntent = getIntent();

        if (startIntent != null) {
            autoPlayTrack =
                startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the playlist source is chosen now: expandable
        // playlists go through the manager, all others are built from resources on the spot.
        if (!Audio194608_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio194608_track_types,
                    R.array.Audio194608_track_files);

            if (playlistExpandable) {
                // Expandable playlists keep the refresh action so the user can ask for a new
                // expansion.
                needsRefresh = true;

                // While the track info dialog is showing or loading, no age limit is given.
                long maxAgeMillis = ((trackInfoShowing || gettingInfo) ? 0 : 86400000);

                // The age limit travels as an extra; 86400000 ms is 24 hours. The manager answers
                // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver
                // once onStart registers it.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the track resource arrays,
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.folder =
                    "Audio194608/playlist_662325_661033_194608";

                expander =
                    expander.fromResources(
                        this,
                        R.array.Audio194608_track_files,
                        R.array.Audio194608_track_titles,
                        R.array.Audio194608_track_descriptions,
                        R.array.Audio194608_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same value expandPlaylist gives its
                // seed.
                expander.id = this.getClass().getName();

                playlist = expander.build();

                // The adapter is set up at once; autoplay still waits for the service connection
                // if it is not there yet.
                refreshAdapter();
            }
        } else {
            // A load is already running, as after a rotation, and its result will come by
            // broadcast; fresh starts work the flags out again, restored starts keep the saved
            // values.
            if (savedInstanceState == null) {
                needsRefresh =
                    playlistExpandable =
                        Playlist.isExpandable(
                            this,
                            R.array.Audio194608_track_types,
                            R.array.Audio194608_track_files);
            }

            // Shows the spinner again while an expansion is still running; it stops on
            // PLAYLIST_EXPANDED or an expansion error.
            if (Audio194608_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)
            findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, layout);

        WindowManager manager =
            (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            // Rotation is only read when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age limit; the answer
     * comes back as a local broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.mivorio.dev661033." +
                "app662325.Audio194608.PlaylistManager.action.LOAD",
            null,
            this,
            Audio194608_PlaylistManager.class);

        // The same file name is used for load, expand and save, so all three work on one file.
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194608_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the seed playlist goes through a static setter, and only resource ids travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev661033.app662325"
                + ".Audio194608.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio194608_PlaylistManager.class);

        // Unlike the one built in onCreate, the seed carries folder, modes and id but not the
        // resource arrays; the service fills it from the ids below.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.folder =
            "Audio194608/playlist_662325_661033_194608";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio194608_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio194608_track_files);
        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio194608_track_titles);
        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio194608_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio194608_track_types);
        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194608_playlist.json");
        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Background pass that brings cache records in line with files on disk and with the playback
     * state; activity must be set before execute, since it is read without a null check.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio194608 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean result = false;

            // Needs both the playlist and the bound cache service; without them nothing changes
            // and FALSE is returned.
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // Read once per pass; with automatic caching off, every pinned or downloaded file
                // is treated as absent.
                boolean cacheAutomatically = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only while the service plays this playlist is its current item used;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean queueIsActive =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                        (queueIsActive) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            // Only tracks that already have a ready cache record are looked at.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);

                                // A pinned record whose file is gone, or that is held while
                                // automatic caching is off, is unpinned; for instance, a pinned
                                // track with caching disabled gives cacheFileExists false and is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists =
                                        cacheAutomatically &&
                                            activity.isFileCached(cacheItem.fileName);

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                        cacheAutomatically &&
                                            activity.isFileCached(
                                                cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // The state comes from the record fetched above.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued tracks are downloaded only with auto-download on, and
                                // never when the item is a live stream or cannot be downloaded.
                                if (status == CacheItem.CacheState.QUEUED &&
                                    preloadEnabled) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                            item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                    boolean stop =
                                        !(queueIsActive && isCurrentItem);

                                    if (stop) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item of the active queue takes the service's live state:
                            // streaming or playing while it plays, paused while paused; in any
                            // other state the record is left alone and not counted as a change.
                            if (queueIsActive) {
                                if (isCurrentItem) {
                                    CacheItem.CacheState playState;

                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            playState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            playState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        playState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }

                                    activity.audioCacheService.updateStatus(url, playState);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so the queue is not active.
                    int trackCount = activity.playlist.size();

                    // Same pin and downloaded checks as above, without playback state updates.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean cacheFileExists =
                                        cacheAutomatically &&
                                            activity.isFileCached(
                                                cacheItem.fileName);

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                        cacheAutomatically &&
                                            activity.isFileCached(
                                                cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the task is declared without type arguments.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, updates the icon,
     * stores the mode and shows the message when one is given.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The activity's list is reordered first; the service's list is compared against that
            // new order below.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist takes the mode even when it is a different playlist from the
        // activity's.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode ==
                Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Shuffle the service's playlist only if it is
                    // not the same object as this activity's
                    // playlist

                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor =
                prefs.edit();

            if (prefsEditor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, which throws
                // for a name the enum no longer has.
                prefsEditor.putString(
                    "PLAYLIST_MODE", shuffleMode.name());

                // commit writes synchronously, so the next read sees the new mode.
                prefsEditor.commit();
            }
        }

        // Menu paths pass null and so show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the playlist to the service, keeping the service's current track if it still matches.
    private void mergePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist before calling, so the matches check below
        // compares the service's playlist with the new one.
        if (audioService != null &&
            newPlaylist != null) {
            Playlist currentPlaylist =
                audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Playlist.prepare runs before any comparison.
                Playlist.prepare();

                // When the service holds a playlist that neither matches nor has the same contents
                // as the new one, nothing is handed over and the service keeps its own.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the item the service
                    // plays; otherwise the item is looked up in the new list, first as an object
                    // and then by URI. Example: the service plays X at index 3 of its list, but
                    // the new list holds X at index 5, so indexOf gives 5.
                    int currentItemIndex =
                        currentPlaylist.getCurrentIndex();

                    if (currentItemIndex == -1 || !AudioItem.areSame(
                        currentPlaylist.getItem(currentItemIndex),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentItemIndex =
                                newPlaylist.indexOf(item);

                            if (currentItemIndex == -1) {
                                currentItemIndex =
                                    newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }

                // The playback state is copied so the list shows what the service is doing.
                newPlaylist.playbackState =
                    audioService.getState();
            }

            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sequential and unknown modes are drawn in secondaryColor and shuffle in primaryColor; the
     * shuffle case keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(
        Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color = secondaryColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setShuffleMode for repeat: service first, then the activity's playlist, the
     * icon, the "REPEAT_MODE" preference and an optional toast.
     */
    private void setRepeatMode(
        Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor =
                prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(
                    "REPEAT_MODE", repeatMode.name());

                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, ALL_TRACKS the plain drawable in primaryColor; the setColorFilter after the
     * switch replaces any filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = secondaryColor;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // When the service is connected, play hands it the activity's playlist, replacing
            // whatever it held, and starts at the playlist's current index, or at 0 when there is
            // no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int currentTrack = 0;

                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra(
                        "com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                        currentTrack);
                    playIntent.putExtra(
                        "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
                        0);

                    // The service reports back through STATE_CHANGED broadcasts, which update the
                    // buttons.
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio194608_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.prev:
                // With the service on this playlist, previous is sent to the service; otherwise
                // only the local current index moves and the list redraws, without starting
                // playback.
                if (isQueueActive()) {
                    Intent intent =
                        new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same as previous, using the service's next action or advancing the local index
                // with a manual reason.
                if (isQueueActive()) {
                    Intent intent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }

                break;
            }
        }
    }

    /**
     * Modes live in a named private file, apart from the activity's own preferences where
     * saveListIndex keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev661033.app662325.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null, so the fallbacks below run only when getPrefs gives null; a
     * stored name the enum lacks makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Works like getShuffleMode, with "REPEAT_MODE" and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Adds the banner to the content ad layout each time ads load.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout)
            findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, layout);
    }

    /**
     * Builds the options menu: the share item shows as an action when there is room, and the
     * refresh item stays only while needsRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    item.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share action the item is removed, not just hidden.
            menu.removeItem(R.id.share);
        }

        // Keeping the item lets startRefreshAnimation attach the spinner; a spin asked for before
        // the menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishing is left to a base-class helper that receives the inflater as well.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items left unhandled go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // Repeat items only count as handled when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The shuffle items are also passed on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Builds share text: with a track in the service, the now-playing text plus a
            // shareable URI; otherwise the playlist's current item through buildNowPlayingText; as
            // a last resort the formatted title.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track text is not shared as a title.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(
                            getString(R.string.no_track))) {
                        shareText =
                            getString(
                                R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    // Example: title T and a shareable URI U give the listening_to text for T, a
                    // space, then U.
                    if (item2 != null && item2.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText +=
                            item2.uri;
                    }
                } else {
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        shareText =
                            buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText =
                        getString(
                            R.string.listening_to,
                            TitleFormatter.format(
                                this, titleIndex));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, then asks for a fresh
                // expansion.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio194608_activity_title);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is kept and its text replaced, so quick taps update the same toast instead of
     * making new ones; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {

                toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "listening to" text from a track: title with artist, album and year in parentheses,
     * then the URI when it may be shared; a track without a title uses its URI alone. Example:
     * title A, artist B and year C give "A (B, C)"; title A with only album D gives "A (D)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String neededTitle = item.title;

            if (neededTitle != null && neededTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // shoutcast holds the item's year here.
                String shoutcast = item.year;

                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasShoutcast =
                    (shoutcast != null && shoutcast.length() > 0);

                // ", " is only put between parts that are present, so no leading comma appears.
                if (hasArtist || hasAlbum || hasShoutcast) {
                    neededTitle += " (";

                    if (hasArtist) {
                        neededTitle += artist;

                        if (hasAlbum) {
                            neededTitle += ", " + album;
                        }

                        if (hasShoutcast) {
                            neededTitle += ", " + shoutcast;
                        }
                    } else {
                        if (hasAlbum) {
                            neededTitle += album;

                            if (hasShoutcast) {
                                neededTitle += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                neededTitle += shoutcast;
                            }
                        }
                    }

                    neededTitle += ")";
                }

                trackTitle = neededTitle;

                if (item.isUriShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                // Without a title the URI is used when non-empty; with neither, the format
                // receives an empty string.
                String itemTitle = item.uri;

                if (itemTitle != null && itemTitle.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, trackTitle));
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, which refreshAdapter reads back; with a playlist, its state name and current
     * index are stored too.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences =
                getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor =
                    preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                            "playerState", playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch with interruption and drops references, so late callbacks and
     * the progress poller find nothing to update.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Writes the keys onCreate reads back; the dialog scroll is captured only while the track info
     * dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(
                "GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean(
            "ShowingTrackInfo", trackInfoShowing);

        // Takes the scroll from the live dialog view so the restored dialog opens at the same
        // spot.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollViewParent =
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewParent != null) {
                trackInfoScrollY =
                    scrollViewParent.getScrollY();

                outState.putInt(
                    "TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString(
            "TrackInfoTitle", trackInfoTitle);
        outState.putString(
            "TrackInfoAlbum", trackInfoAlbum);
        outState.putString(
            "TrackInfoArtist", trackInfoArtist);
        outState.putString(
            "TrackInfoYear", trackInfoYear);
        outState.putString(
            "TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(
            "TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
            "StartProgressWhenActionReady",
            refreshSpinning);
        outState.putBoolean(
            "NeedRefreshAction", needsRefresh);
        outState.putBoolean(
            "PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is loaded.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is inflated once and filled in onPrepareDialog; its OK and cancel both clear
        // trackInfoShowing so it is not brought back after recreation.
        switch (id) {
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(
                        R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialog,
                                int which) {
                                trackInfoShowing = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                    .create();

            // The progress dialog starts no work itself; onPrepareDialog starts the fetch each
            // time it is shown. Cancelling it cancels the fetch and removes the dialog, so the
            // next request builds a new one.
            case 3: {
                ProgressDialog dialog =
                    new ProgressDialog(this);

                dialog.setMessage(
                    getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            DialogInterface dlgInterface) {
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
     * The framework calls this each time a managed dialog is shown, so dialog 2 is refilled and
     * dialog 3 starts a new fetch on every showDialog.
     */
    @Override
    protected void onPrepareDialog(
        final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog should be visible and its view exists.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }

            // Each section below follows one rule: heading, divider and text show only when the
            // field is non-empty, and are set to GONE otherwise so no gap is left.
            TextView text =
                (TextView) trackInfoView.findViewById(R.id.title_text);

            if (text != null) {
                if (trackInfoTitle != null &&
                    trackInfoTitle.length() > 0) {
                    text.setText(
                        trackInfoTitle);
                } else {
                    text.setText(
                        getString(R.string.track_has_no_title));
                }
            }

            View heading =
                trackInfoView.findViewById(R.id.artist_heading);
            View separator =
                trackInfoView.findViewById(R.id.artist_line);

            TextView artistInfoView =
                (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null &&
                trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (artistInfoView != null) {
                    artistInfoView.setText(trackInfoArtist);
                    artistInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (artistInfoView != null) {
                    artistInfoView.setVisibility(View.GONE);
                }
            }

            heading =
                trackInfoView.findViewById(R.id.album_heading);
            separator =
                trackInfoView.findViewById(R.id.album_line);

            TextView albumInfoView =
                (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null &&
                trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (albumInfoView != null) {
                    albumInfoView.setText(trackInfoAlbum);
                    albumInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (albumInfoView != null) {
                    albumInfoView.setVisibility(View.GONE);
                }
            }

            heading =
                trackInfoView.findViewById(R.id.year_heading);
            separator =
                trackInfoView.findViewById(R.id.year_line);
            TextView yearView =
                (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null &&
                trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            heading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            separator =
                trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastView =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null &&
                trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setText(
                        trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            heading =
                trackInfoView.findViewById(R.id.description_heading);
            separator =
                trackInfoView.findViewById(R.id.description_line);

            TextView descriptionView =
                (TextView)
                    trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null &&
                trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                if (descriptionView != null) {
                    descriptionView.setText(
                        trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog is laid out; it is only
                    // restored when a description is present.
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(
                                        0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }

                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams get Shoutcast data from their page; files get tags read from the asset
            // or the remote file.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI that failed last time is not fetched again; the dialog opens with
                    // empty Shoutcast data instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        final Audio194608 activity = this;

                        HtmlFetchTask.ResultCallback completeHandler =
                            new HtmlFetchTask.ResultCallback() {
                                @Override
                                public final void onResult(
                                    ShoutcastInfo info) {
                                    // No data counts as a failure for next time, but the dialog
                                    // still opens, with empty info.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                        info = ShoutcastInfo.empty();
                                    }

                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(
                                    String url, int code) {
                                    // On error the progress dialog goes away and a toast is posted
                                    // to the main thread.
                                    removeDialog(3);
                                    lastBadHtml = url;
                                    trackInfoTask = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(activity, R.string.error_loading_shoutcast_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            };

                        HtmlFetchTask fetchTask =
                            new HtmlFetchTask(completeHandler);

                        // Kept so cancelling the progress dialog or destroying the activity can
                        // stop it.
                        trackInfoTask = fetchTask;

                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener eventHandler =
                        new TrackInfoListener() {
                            // Fills all dialog fields from the file's tags and the item; the
                            // Shoutcast section is emptied and the scroll reset before dialog 2 is
                            // shown.
                            @Override
                            public final void onTrackInfo(
                                TrackInfo result) {
                                removeDialog(3);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };

                    // Asset files are opened by descriptor under the playlist folder, or under the
                    // default folder when no playlist exists. Example: folder F and URI a.mp3 give
                    // F/a.mp3, while an empty folder leaves the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask =
                            new AssetInfoTask(eventHandler);

                        trackInfoTask = infoTask;

                        try {
                            String path = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder :
                                "Audio194608/playlist_662325_661033_194608";

                            if (audioFolder != null &&
                                !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, such as when it is stored compressed.
                            AssetFileDescriptor afd =
                                getAssets().openFd(path);

                            infoTask.execute(afd);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and an error toast is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            showToast(
                                                getString(
                                                    R.string.error_loading_track_info));
                                        }
                                    });
                            }
                        }
                    } else {
                        // Remote tracks are read by URI in the background.
                        RemoteInfoTask infoTask =
                            new RemoteInfoTask(eventHandler);

                        trackInfoTask = infoTask;

                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, and a toast says so.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                showToast(
                                    getString(R.string.track_info_not_available));
                            }
                        });
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last failed one; null gives false.
     */
    private boolean isNewHtml(String item) {
        return (item != null) && !item.equals(lastBadHtml);
    }

    private void showTrackInfo(
        final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once, then swaps dialogs on the main thread; trackInfoShowing
        // is set before showDialog because onPrepareDialog fills nothing without it.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        Audio194608.this.removeDialog(3);
                        setTrackInfo(item, info);

                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        Audio194608.this.showDialog(2);

                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Fills the dialog fields for a live stream; the song title follows the item title after two
     * line breaks, so station S with song T shows S, a blank line, then T, and the Shoutcast block
     * lists state, listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfo(AudioItem item,
                              ShoutcastInfo info) {
        String newline = System.getProperty("line.separator");

        trackInfoTitle = item.title;
        // Album, artist and year are always cleared here. Here only the title, Shoutcast block and
        // description come from the track.
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";

        // ShoutcastInfo.empty() is matched by reference; both null and that object give an empty
        // Shoutcast section.
        if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += newline + newline + info.getSongTitle();
            }

            // Any non-zero streamStatus counts as online.
            String onlineState =
                (info.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            trackInfoShoutcast =
                (onlineState +
                    newline +
                    getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                        info.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                        info.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, info.bitrate));
        } else {
            trackInfoShoutcast = "";
        }

        trackInfoDescription = item.description;
    }

    /**
     * When the activity comes back with an expandable playlist, the manager's saved status
     * decides: EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour age limit,
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status =
                Audio194608_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;

                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        getEventName();
        getString(R.string.Audio194608_activity_title);
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected reads back; entries are only added for a valid index.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, since setAsRingtone refuses ringtones
            // on devices without one.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    final private static int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions count it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // type: 1 ringtone, 2 notification sound, 3 alarm sound
    private void ensureStoragePermission(
        int type, int trackIndex) {
        // The request is remembered first, since the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int hasWriteExternalStoragePermission =
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog comes first when the system asks for one,
        // otherwise the permission is requested directly; the request code equals type, so the
        // answer maps back to the sound type.
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlgInterface, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio194608.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any answer other than OK drops the pending request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlgInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // cleared.
            switch (type) {
                case 1:
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that grants this app write-settings access;
     * the outcome is checked again in onActivityResult.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    DialogInterface dlgInterface, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final String ACTION_MANAGE_WRITE_SETTINGS =
                                "android.settings.action.MANAGE_WRITE_SETTINGS";

                            Intent intent =
                                new Intent(ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(
                                Uri.parse(
                                    "package:com.mivorio.dev661033.app662325"));

                            startActivityForResult(
                                intent,
                                MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                    DialogInterface dlgInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types; an empty grantResults array, as when the request is
        // interrupted, counts as a refusal.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // Recheck the setting. Don't use the result.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    ensureStoragePermission(
                        pendingRequestCode,
                        pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemMenu; -1 goes straight to the
        // superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Sound entries need write-settings access first, then storage permission, before
                // setAsRingtone runs.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                1, itemIndex);
                        } else {
                            requestWriteSettings(
                                1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                2, itemIndex);
                        } else {
                            requestWriteSettings(
                                2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(
                                3, itemIndex);
                        } else {
                            requestWriteSettings(
                                3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    // Share text comes from buildNowPlayingText, with the formatted title as a
                    // fallback for empty text.
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                String shareText =
                                    buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText =
                                        getString(
                                            R.string.listening_to,
                                            TitleFormatter.format(
                                                this, titleIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);

                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                    Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Stores the item as pending and shows the progress dialog; its
                    // onPrepareDialog starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play: builds the play intent the cache service fires once the
                // file is ready. Each PendingIntent gets its own request code from IdGenerator,
                // because PendingIntents whose intents differ only in extras would match and share
                // one record.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int downloadId =
                                IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String fileName = audioItem.uri;
                            String displayTitle = audioItem.title;

                            Intent autoPlayIntent =
                                new Intent(
                                    "com.mivorio.dev661033.app662325" +
                                        ".audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            autoPlayIntent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                                itemIndex);
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
                                0);

                            if (playlist != null) {
                                autoPlayIntent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            autoPlayIntent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio194608_PlaylistManager.getActionPrefix());

                            if (displayTitle != null && !displayTitle.isEmpty()) {
                                autoPlayIntent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.TITLE",
                                    displayTitle);
                            }

                            // The playlist load intent is wrapped too, so the service can load the
                            // playlist file without this activity.
                            Intent playlistLoadIntent =
                                Audio194608_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio194608_playlist.json");

                            autoPlayIntent.putExtra(
                                "com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    playlistLoadIntent,
                                    0));

                            PendingIntent pendingAutoPlayIntent =
                                PendingIntent.getService(
                                    this,
                                    downloadId,
                                    autoPlayIntent,
                                    0);

                            // With the cache service bound, the download is asked for directly;
                            // otherwise a DOWNLOAD intent starts it with the same autoplay intent.
                            if (pendingAutoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        fileName,
                                        false,
                                        true,
                                        pendingAutoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                        fileName);

                                    downloadIntent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                        true);

                                    downloadIntent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
                                        pendingAutoPlayIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio194608_activity_title);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                    // Download only, without autoplay, and only for downloadable tracks that are
                    // not live streams.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String path = audioItem.uri;

                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                        path);
                                } else {
                                    Intent intent = new Intent(
                                        "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                        path);

                                    intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                        false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            audioCacheService.cancelDownload(path);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply play the track.
                    playTrack(itemIndex);
                    getEventName();
                    getString(R.string.Audio194608_activity_title);
                    break;

                case 16:
                    // Sends the pause action only when the item is the current track of the
                    // playlist the service plays.
                    if (audioService != null) {
                        Playlist audioServicePlaylist =
                            audioService.getPlaylist();

                        if (playlist != null &&
                            playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent resumeIntent =
                                new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(resumeIntent);
                        }
                    }
                    break;

                case 17:
                    // Same check as above, sending stop instead.
                    if (audioService != null) {
                        Playlist audioServicePlaylist =
                            audioService.getPlaylist();

                        if (playlist != null &&
                            playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent =
                                new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Start over: for the current track of the active queue the service seeks to
                    // 0; in both cases the cached progress for the track's URI is set to 0 when
                    // the cache service is bound, and the list redraws if anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist audioServicePlaylist =
                            audioService.getPlaylist();

                        if (playlist.isSameAs(audioServicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String path =
                                    playlist.getUri(itemIndex);

                                audioCacheService.updateProgress(
                                    path, 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            String path =
                                playlist.getUri(itemIndex);

                            audioCacheService.updateProgress(
                                path, 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: {
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(path);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                    path);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Groups not handled here go to the superclass; handled ones return true.
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Checks each condition in turn (mounted external storage, a playlist, a valid item, not a
     * live stream and, for ringtones, telephony) and toasts the first that fails; otherwise
     * SetRingtoneService receives the item, folder and type.
     */
    private void setAsRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent =
                            new Intent(
                                this,
                                SetRingtoneService.class);

                        intent.putExtra(
                            "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                            "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise the phone type
     * decides.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        boolean result = true;

        if (manager != null) {
            result =
                (manager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Both connections are created in the constructor.
     */
    private ServiceConnection audioServiceConnection;

    private ServiceConnection cacheServiceConnection;

    /**
     * With -1 the primary color becomes the toolbar theme's text color when the theme attribute
     * resolves; secondaryColor is then reset to primary and, when the theme resolves, derived from
     * it. Buttons and times take primary, mode indicators secondary.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResource =
                ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);

            // A resource id of 0 means the attribute did not resolve, and primaryColor keeps its
            // earlier value.
            if (themeResource != 0) {
                color =
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeResource));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeResource =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResource != 0) {
            secondaryColor =
                ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeResource), primaryColor);
        }

        ImageView imageView =
            (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
            (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView =
            (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int musicControlsBackgroundColor,
                                     int themeColor) {
        // A background of -1 leaves the control bar as it is; the theme color goes on to
        // applyThemeColor, where -1 means take it from the theme.
        if (musicControlsBackgroundColor != -1) {
            controlsBackground = musicControlsBackgroundColor;
            LinearLayout view =
                (LinearLayout) findViewById(R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(controlsBackground);
            }
        }

        applyThemeColor(themeColor);
    }

    /**
     * Without a menu item yet, the request is remembered and picked up in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
     * row, then runs a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio194608));
        } else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences =
            getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist;
            // either way the request is dropped. Example: autoPlayTrack 2 while the service is
            // paused on this playlist gives no start, and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSameQueue =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameQueue)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameQueue =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameQueue)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void startBlinking() {
        // Started on pause of this playlist and by the connection when it finds such a pause.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The label is made visible again once the timer stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service and the activity hold the same playlist by isSameAs; it gates
     * transport forwarding, seeks and broadcast handling.
     */
    private boolean isQueueActive() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist =
                audioService.getPlaylist();

            result = playlist.isSameAs(audioServicePlaylist);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the track current in the activity's list, then, if the adapter returns an item and the
     * service is connected, hands the list to the service and starts it at that index.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item =
                (AudioItem) adapter.getItem(itemIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());

            playIntent.putExtra(
                "com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // When not bound yet, binding makes onServiceConnected refresh the controls; when
            // bound, they are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                    playIntent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);
            } else {
                refreshMusicControls();
            }
        }
    }

    /**
     * Looks the view up lazily, so calls made before inflation or after onStop still work once it
     * exists.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is set even without the view, so the title survives into the saved instance
        // state.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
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
     * The pause button shows only while playing this playlist; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playOnTop =
            playing && isQueueActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playOnTop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playOnTop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both icons are drawn from the stored modes.
     */
    private void refreshModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Looks the seek bar up afresh, since onStop drops it. With the service on this playlist the
     * bar is live: its max is the duration, position and times are filled, the title is set when
     * empty or no_track, and polling starts while playing. Otherwise every control is reset and
     * the list redrawn.
     */
    private void refreshMusicControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition =
                        audioService.getPosition();

                    // A position of -1 is shown as 0:00 with an empty bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(
                            currentPosition);
                        setCurrentTime(
                            TimeFormatter.format(
                                currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(
                            TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only for this playlist; the time label follows the
                // finger either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar, int progress,
                            boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isQueueActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(
                                    TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(
                            SeekBar seekBar) {}

                        @Override
                        public final void onStopTrackingTouch(
                            SeekBar seekBar) {}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(
                    getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter and asks it to save under the
     * same file name the load reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev661033.app662325" +
                ".Audio194608.PlaylistManager.action.SAVE",
            null,
            this,
            Audio194608_PlaylistManager.class);

        intent.putExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194608_playlist.json");

        Audio194608_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Maps a cache file name to a path through the cache service; false without the service or a
     * name.
     */
    private boolean isFileCached(String filePath) {
        boolean result = false;

        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
            result = new File(audioCacheService.getFilePath(filePath)).exists();
        }

        return result;
    }

    /**
     * Applies playback broadcasts to the controls; broadcasts while the service plays another
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
            Context context, final Intent intent) {
            String action = intent.getAction();

            final boolean queueIsActive = isQueueActive();

            if (!queueIsActive) {
                // We are playing something else,
                // so this broadcast is not for this activity
                return;
            }

            // Preparing shows the new title with the pause button and zero progress; Playing
            // refreshes all controls; Paused shows play and blinks the time; Stopped resets
            // progress and blanks a real title. The list redraws in every case.
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                final String newState =
                    intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.STATE");

                intent.getIntExtra(
                    "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
                    0);

                // The state name is parsed with valueOf, so it must be an exact PlaybackState
                // constant name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing: {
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
                    }

                    case Playing:
                        refreshMusicControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time label to the reported position.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra(
                            "com.mivorio.dev661033.app662325.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; when the service is stopped and a real title shows,
                // the title is blanked instead. Example: service Stopped, title "Song", new text
                // "Other" gives an empty title.
                String nowPlayingText =
                    intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null
                    || nowPlayingText.length() == 0) {
                    nowPlayingText =
                        getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(
                        getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Shows the service's error text in the title line.
                String errorMessage =
                    intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
            Context context, final Intent intent) {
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
     * Handles the manager's answers: loaded and expanded playlists replace the activity's, take
     * the stored modes and are merged into the service; loaded ones are saved again and the
     * controls refreshed, expanded ones stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since afterwards it would compare the
                // service with the new list; true when the service has no list or holds one with
                // the same contents as the old playlist.
                boolean isSameQueue =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist =
                    Audio194608_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshAdapter();
                    refreshModeIndicators();
                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    // A service that held the old list moves to the new one.
                    if (isSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshMusicControls();

                    if (audioService != null) {
                        if (isQueueActive() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameQueue =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist =
                    Audio194608_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshModeIndicators();

                    if (isSameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; the status must be an
                // exact PlaylistStatus name for valueOf.
                String status =
                    intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service with the START action unless bound or binding, binds the cache
     * service, registers the three receivers with the local broadcast manager, and refreshes the
     * controls, which stay disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent =
                new Intent(
                    "com.mivorio.dev661033.app662325.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra(
                "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

            bindService(
                startIntent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Local broadcasts stay inside this process and are delivered on the main thread.
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194608.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistFilter);
            }
        }

        // Until onServiceConnected runs, this shows the disabled state.
        refreshMusicControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels the cache
     * pass, unbinds both services, unregisters every receiver, drops view references and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194608_PlaylistManager.isSaving(
                this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next use looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
}
