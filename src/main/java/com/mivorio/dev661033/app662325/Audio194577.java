/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and time labels. The activity binds to AudioService for
 * playback and to AudioCacheService for downloads, and reacts to local broadcasts from the
 * playback service, SetRingtoneService and Audio194577_PlaylistManager. The playlist is either
 * built at once from resource arrays or, when those arrays need expanding, loaded, expanded and
 * saved by the playlist manager service, whose broadcasts then install it in the adapter and hand
 * it to the playback service. Shuffle and repeat choices persist in a private preferences file and
 * are copied into both the activity's playlist and the service's playlist. Per-track context menu
 * entries show track info, share a track, manage downloads, control playback, or set the track as
 * ringtone, notification or alarm sound after the needed permission steps.
 */
package com.mivorio.dev661033.app662325;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the controls ends up in a method of
 * this class.
 */
public class Audio194577 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstPass = true;

    /**
     * Static, so every instance of this activity asks the same helper whether ads are enabled.
     */
    private static ActivityHelper adHelper = new ActivityHelper();

    /**
     * Used as menu group ids in onCreateItemMenu; the item id of each entry carries the track
     * position, so onContextItemSelected switches on the group and reads the track from the item
     * id.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Passed to ActivityCompat.requestPermissions as request codes and also kept in
     * pendingPermissionType, so onRequestPermissionsResult and requestWriteStorageThenSet can map
     * each one back to a RingtoneManager sound type.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Hold the contents of the track info dialog (id 2) so the dialog can be refilled in
     * onPrepareDialog and survive recreation through onSaveInstanceState; trackInfoScrollY
     * restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is saved under
     * "GettingTrackInfo", and a non-null value after recreation makes onCreate load the playlist
     * with an age limit of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch started in onPrepareDialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last track whose info fetch failed or gave nothing; isNewFailedUrl compares
     * against it so the same live stream is not fetched again. It is volatile because fetch
     * callbacks write it while the UI thread reads it.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion; then the
     * playlist goes through the manager service, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that sees both a playlist and the
     * service starts track 0 and clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean configurationRetained;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that an expand is running while the refresh menu item does not yet exist, so
     * onCreateOptionsMenu can start the spinner later; saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, after which both sides change one shared object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheCallbacks statusTicker;
    /**
     * Background cache reconciliation task; cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TitleFormatter.format to build the fallback share text when no track text is
     * available; -1 until changed.
     */
    int selectedIndex = -1;
    /**
     * The sound type and track position chosen in the context menu, kept while a permission dialog
     * or the system settings screen is in the way; -1 means nothing is pending, and each outcome
     * resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors used until applyThemeColors replaces them from the toolbar theme or from
     * applyToolbarColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * audioServiceBinding marks a bind request already sent so onStart and playTrack do not issue
     * a second bindService before the connection arrives; onStop clears both flags after
     * unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gate which context menu entries are offered and whether a selected entry is acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed.
     */
    private boolean showShareAction = true;
    private View trackInfoView;
    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so runnables posted by fetch callbacks run
     * dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    private int primaryColor;
    /**
     * Display rotation read once in onCreate; -1 if no display was available.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or refreshList first has both playlist and service plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared helper, passing the fixed key "none", whether this screen shows ads.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // Called by the base class to set the layout that holds the list, the controls stub and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the banner in the content ad container after the base class has loaded ads.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters here: the controls stub is inflated before buttons are looked up, the
     * RecyclerView is set up before any playlist can be installed, saved state is read before the
     * playlist source is chosen, and theme colors are applied last so they reach the inflated
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194577_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // applyToolbarColors later looks up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Caches the buttons so updatePlayPauseButtons can toggle their visibility without another
        // lookup; the null checks allow layouts without these controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gotTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys, including the spinner and
        // refresh-item flags and whether the playlist is expandable.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores lastFailedUrl so a stream whose info fetch failed is not fetched again
            // after recreation.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the last status text right away, before the service binds and updateSeekBar
            // may replace it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields -1, which means no automatic playback.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every creation; nothing here asks for playback of track 0 after a
        // rebuild.
        this.pendingRefresh = false;
        // A load already running in the manager service, for example from a previous instance, is
        // not started again; this instance then only restores its flags and waits for the
        // manager's broadcasts.
        if (!Audio194577_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio194577_track_types, R.array.Audio194577_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Load the saved playlist, at most one day old unless track info is being shown
                long maxAgeMs = 60 * 60 * 24 * 1000;
                // When the track info dialog was open or its fetch was under way before
                // recreation, the age limit passed to the manager becomes 0 instead of 60 * 60 *
                // 24 * 1000 = 86,400,000 ms.
                if (this.showingTrackInfo || gotTrackInfo) {
                    maxAgeMs = 0;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // Expand playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194577/playlist_662325_661033_194577";
                expander = expander.fromResources(this, R.array.Audio194577_track_files, R.array.Audio194577_track_titles, R.array.Audio194577_track_descriptions, R.array.Audio194577_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                // The class name is the playlist id, the same id expandPlaylist uses, so playlists
                // built either way carry one id.
                expander.id = getClass().getName();
                this.playlist = expander.build();
                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshList();
            }
        } else {
            // After recreation the flags came from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio194577_track_types, R.array.Audio194577_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // refreshItem is still null here, so this only sets refreshInProgress and the spinner
            // appears once the options menu is built.
            if (Audio194577_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Each tick flips the current time label between visible and invisible; it runs while playback
     * is paused, and startTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * A color of -1 means derive the accent from the toolbar theme's text color; if the theme has
     * no toolbar style, accentColor keeps its previous value. The play, pause, previous, next
     * buttons and time and title labels use accentColor, while the shuffle and repeat indicators
     * use indicatorColor, which update*Indicator swaps for accentColor when a mode is on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Color not set, take it from the toolbar theme
            int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // indicatorColor starts equal to the accent, so without a toolbar theme the off and on
        // indicator states look alike.
        indicatorColor = accentColor;
        int colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, colorResId);
            indicatorColor = ThemeUtils.getSecondaryTextColor(toolbarColor, accentColor);
        }

        // Apply to various views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Private file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences(MODE_PRIVATE), which savePlaylistState and refreshList use for the list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected final void applyToolbarColors(int primary, int accent) {
        // -1 leaves the controls background unchanged; the accent is applied either way.
        if (primary != -1) {
            this.primaryColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.primaryColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * The stored string must be a RepeatMode constant name, since Enum.valueOf throws for any
     * other string; with no stored value the default is OFF. The fallback chain below only runs if
     * no preferences object was obtained, and then prefers the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * SEQUENTIAL and unknown modes show the shuffle icon in indicatorColor; SHUFFLE keeps the
     * current drawable and tints it with accentColor, so the on state differs only by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = this.indicatorColor;
            Drawable imageDrawable = null;
            switch (mode) {
                case SEQUENTIAL:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
            }
            if (imageDrawable != null) {
                button.setImageDrawable(imageDrawable);
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the repeat icon in accentColor; the final setColorFilter decides the tint in
     * every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color = this.indicatorColor;
            Drawable imageDrawable = null;
            switch (mode) {
                case OFF:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
                case ONE_TRACK:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            }
            if (imageDrawable != null) {
                img.setImageDrawable(imageDrawable);
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist. For SHUFFLE
     * the service's playlist is shuffled only when there is no local playlist or it does not have
     * the local playlist's order, so a matching playlist is not shuffled a second time into
     * another order. The indicator, the saved preference and the optional toast follow; commit
     * writes synchronously so getSavedShuffleMode sees the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !curPlaylist.hasSameOrder(playlist)) {
                    curPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, then updates the indicator and
     * the saved preference; an empty or null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart through the which argument; the
     * cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing; null
     * or empty messages are ignored.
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
     * Android 6.0 (API 23) and later need the user to grant settings access at run time; earlier
     * versions have no such check, so this returns true there.
     */
    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a
     * TelephonyManager it returns true. The ringtone context entry and setSoundFromTrack rely on
     * this result.
     */
    private boolean isNotCellPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * With a title, metadata is appended in parentheses in album, year, artist order, skipping
     * empty parts: title "Song", album "A", year "1999", artist "B" gives "Song (A, 1999, B)";
     * only artist "B" gives "Song (B)". A shareable uri is appended after a space. Without a title
     * the uri alone is used. The result always passes through the listening_to format string, even
     * when the text is empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // Title is ok
                text = title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean albumOK = (album != null && album.length() > 0);
                boolean yearOK = (year != null && year.length() > 0);
                boolean artistOK = (artist != null && artist.length() > 0);

                if (albumOK || yearOK || artistOK) {
                    text += " (";
                    if (albumOK) {
                        text += album;
                        if (yearOK) {
                            text += ", " + year;
                        }
                        if (artistOK) {
                            text += ", " + artist;
                        }
                    } else if (yearOK) {
                        text += year;
                        if (artistOK) {
                            text += ", " + artist;
                        }
                    } else if (artistOK) {
                        text += artist;
                    }
                    text += ")";
                }
                if (item.isUriShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Title is empty
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the text in statusText even when the view is missing; statusText is saved across
     * recreation and compared against the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Caches the label on first use; the status blinker only affects it once this cache is filled.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Caches the total time label on first use; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playback is requested and the service is playing this
     * activity's playlist; otherwise the play button shows. Exactly one of the two is visible
     * after each call.
     */
    private void updatePlayPauseButtons(boolean isPlayPressed) {
        isPlayPressed = isPlayPressed && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayPressed ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayPressed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the service is connected and its playlist isSameAs the activity's;
     * broadcasts, seeking and the previous/next buttons use this to ignore playback of other
     * playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * On connect, the seek bar and title are synced first, the time label blinks if this playlist
     * is paused, and then the playlists are reconciled: an empty service receives the activity's
     * playlist without autoplay, a service holding the same playlist lends its instance to the
     * activity and adapter, and a service busy with a different playlist is left alone. Pending
     * autoplay or refresh then starts a track, and the indicators are redrawn from saved
     * preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    // No playlist in service but we have one; set it then
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds this playlist; take over its instance
                    if (playlist.isSameAs(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curPlaylist);
                        }
                    }
                }
                // An explicit autoplay track wins over a pending refresh, and both are cleared so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Drops every broadcast while the service plays a different playlist, so another screen's
     * playback never drives this UI. For state changes it toggles the play and pause buttons,
     * resets the seek bar on Preparing and Stopped, starts the blinker on Paused and stops it
     * otherwise, then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only if the seek bar has been looked up; it is null after onStop until
                // updateSeekBar runs again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, incoming text is
                // blanked unless the title currently shows no_track, in which case the incoming
                // text replaces it.
                String text = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title text; a null message leaves it
                // unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the current playback
     * state, off the UI thread. owner must be assigned before execute, since doInBackground reads
     * its playlist, cacheService and audioService. A true result means at least one record changed
     * and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Audio194577 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updateNeeded = false;

            // The check uses this local reference, while the loops below read owner.playlist
            // again.
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheTracks = CacheSettings.isAutoDownloadEnabled();
                boolean playing = false;
                AudioItem curTrack = null;
                // With the playback service present the loop also corrects playing, streaming and
                // paused states; without it only the file checks run.
                if (owner.audioService != null) {
                    // playing is true only when the service plays the owner's playlist, and
                    // isActive below then marks the one row that is its current item.
                    playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Current track may be null if no track has been started since activity was created
                    curTrack = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String from = track.uri;
                        boolean isActive = track.isSameAs(curTrack);

                        // Only records the cache service has ready are checked. A pinned record
                        // whose file is missing, or any pinned record while caching is disabled,
                        // is unpinned. A downloaded record becomes pinned when its file exists and
                        // reverts to NONE otherwise, and either outcome counts as a change.
                        if (owner.cacheService.isReady(from)) {
                            CacheItem item = owner.cacheService.getItem(from);
                            // Check if audio file exists, set item to pinned or remove it
                            if (item.pinned) {
                                boolean exists = false;
                                if (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String fileName = owner.cacheService.getFilePath(item.fileName);
                                    File f = new File(fileName);
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setPinned(from, false);
                                    updateNeeded = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String fileName = owner.cacheService.getFilePath(item.fileName);
                                    File f = new File(fileName);
                                    exists = f.exists();
                                }
                                if (exists) {
                                    owner.cacheService.setPinned(from, true);
                                } else {
                                    owner.cacheService.updateStatus(from, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                            CacheItem.CacheState curState = item.state;
                            // With auto-download on, queued tracks start downloading unless they
                            // are not downloadable or are live streams.
                            if (cacheTracks && curState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(track.uri);
                                }
                            } else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the active one is reset to STOPPED.
                                if (!playing || !isActive) {
                                    // Reset state
                                    owner.cacheService.updateStatus(from, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        // The active track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (playing && isActive) {
                            CacheItem.CacheState s;
                            // Playing track
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    s = CacheItem.CacheState.STREAMING;
                                } else {
                                    s = CacheItem.CacheState.PLAYING;
                                }
                                owner.cacheService.updateStatus(from, s);
                                updateNeeded = true;
                            } else if (owner.audioService.isPaused()) {
                                s = CacheItem.CacheState.PAUSED;
                                owner.cacheService.updateStatus(from, s);
                                updateNeeded = true;
                            }
                        }

                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String from = track.uri;

                        // Same file checks as above, without any playback state handling.
                        if (owner.cacheService.isReady(from)) {
                            CacheItem item = owner.cacheService.getItem(from);
                            // Check if audio file exists, set item to pinned or remove it
                            if (item.pinned) {
                                boolean exists = false;
                                if (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String fileName = owner.cacheService.getFilePath(item.fileName);
                                    File f = new File(fileName);
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setPinned(from, false);
                                    updateNeeded = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                    String fileName = owner.cacheService.getFilePath(item.fileName);
                                    File f = new File(fileName);
                                    exists = f.exists();
                                }
                                if (exists) {
                                    owner.cacheService.setPinned(from, true);
                                } else {
                                    owner.cacheService.updateStatus(from, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(updateNeeded);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, for example from onStop, leaves the list untouched.
            if (isCancelled()) {
                return;
            }
            // Redraws the rows only when doInBackground reported a change.
            if (result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled in onStop()
        }
    }

    /**
     * On each connection the cache service is pointed at the two named data files before other
     * code can use it; onServiceDisconnected clears cacheBound so onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194577_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            statusTicker = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Installs playlists produced by the manager service. For LOADED and EXPANDED the new playlist
     * gets the saved repeat and shuffle modes, is reconciled with the service, shown in the
     * adapter and, when playback depends on it, handed to the service. A NOT_LOADED result falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: true when the service exists and has no playlist or holds the
                // old playlist, false when there is no service or it plays something else.
                boolean isPlaybackAffected = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode smode = getSavedShuffleMode();
                // This local variable shadows the field, hence the explicit Audio194577.this
                // qualifier on the lines below.
                Playlist playlist = Audio194577_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio194577.this.playlist = playlist;
                    Audio194577.this.playlist.repeatMode = mode;
                    Audio194577.this.playlist.shuffleMode = smode;
                    syncServicePlaylist(Audio194577.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded playlist is saved again here; an expanded one is not saved
                    // in this branch because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (isPlaybackAffected) {
                        audioService.setPlaylist(Audio194577.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time label when the loaded playlist is the one paused
                    // in the service.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so expand the playlist instead
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same computation as for LOADED, against the playlist shown before the expansion.
                boolean isPlaybackAffected = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = getSavedRepeatMode();
                Playlist.ShuffleMode smode = getSavedShuffleMode();
                Playlist playlist = Audio194577_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio194577.this.playlist = playlist;
                    Audio194577.this.playlist.repeatMode = mode;
                    Audio194577.this.playlist.shuffleMode = smode;
                    syncServicePlaylist(Audio194577.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isPlaybackAffected) {
                        audioService.setPlaylist(Audio194577.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be a PlaylistStatus constant name, since Enum.valueOf
                // throws otherwise; an expansion error stops the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field playlist before calling, so the matches check compares the
        // service's playlist with the new one. If they do not match and are not the same playlist,
        // the method returns without handing anything over. Otherwise it keeps the service's
        // current index while that index still points at the service's current item; else it looks
        // the item up in the new list, first as an object and then by uri, so a track that moved
        // from position 4 to 2 stays selected at 2.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.prepare();
                if (!curPlaylist.matches(playlist)) {
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            // No current item in the service means nothing to select, so the new
                            // playlist keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and savePlaylistState reflect what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without a playlist receives the new one without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the age limit; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.action.LOAD", null, this, Audio194577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194577_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting the SAVE action, so the
     * manager has the instance to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.action.SAVE", null, this, Audio194577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194577_playlist.json");
        Audio194577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built without track resources plus the four resource array ids, and
     * asks the manager to expand, then save, under the same file name loadPlaylist reads. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194577_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194577/playlist_662325_661033_194577";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Playlist newPl = expander.build();
        Audio194577_PlaylistManager.setCurrentPlaylist(newPl);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194577_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194577_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194577_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194577_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194577_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the menu item present the spinner view is shown at once and the flag is cleared;
     * without it the flag stays true so onCreateOptionsMenu can start the spinner once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            startAnimation = false;
        }
        refreshInProgress = startAnimation;
    }

    /**
     * Clears the flag even when no menu item exists, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Stops the blinker and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void startTitleBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on every call because onStop clears the reference. When the service is
     * not playing this activity's playlist, the controls reset to zero times, the no_track title
     * and the play button. Otherwise the bar is enabled, its maximum set to the duration and its
     * progress to the position, treating -1 as 0, and a one-second progress poll is scheduled
     * while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached yet, no
                // status was set, or the title shows no_track, so an error message stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curPos = audioService.getPosition();
                String text;
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    text = TimeFormatter.format(curPos);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                curPos = audioService.getDuration();
                if (curPos != -1) {
                    text = TimeFormatter.format(curPos);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on each call; only user drags seek, and only while this
            // activity's playlist is the service's, though the time label follows the drag in any
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // Pause shows only if the service reports playing, and updatePlayPauseButtons also
            // checks the playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing and stops rescheduling once playback
     * pauses or stops; a null seek bar after onStop also ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int curTime = audioService.getPosition();
                String text = "";
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    text = TimeFormatter.format(curTime);
                } else {
                    seekBar.setProgress(curTime);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Records the pending action first so later callbacks can finish it. Without storage
     * permission, a rationale dialog precedes the request when the platform asks for one, and both
     * paths pass the sound type as the request code so onRequestPermissionsResult can continue.
     * With permission already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestWriteStorageThenSet(int permissionType, int position) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio194577.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                // Any other button clears the pending action so a later result
                                // cannot act on it.
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        switch (permissionType) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
                setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
                setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Explains why access to system settings is needed, then opens the system page for this
     * package; onActivityResult picks up the result under REQUEST_ENABLE_WRITE_SETTINGS and
     * continues with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int permissionType, int position) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Refuses with a toast, in this order, when external storage is not mounted, there is no
     * playlist, the index is invalid or has no item, the track is a live stream, or a ringtone is
     * asked for while isNotCellPhone is false. Otherwise SetRingtoneService receives the item, the
     * playlist's asset folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isNotCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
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

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String name = item.title;
                menu.setHeaderTitle(name);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotCellPhone()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position; id -1 and unknown
     * groups go to the superclass, and everything handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6 is track info: the item is stored as pendingItem and progress dialog 3 is shown,
        // whose onPrepareDialog starts the fetch.
        if (item.getGroupId() == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            switch (item.getGroupId()) {
                // Without settings write access the settings screen comes first; either way the
                // request constant doubles as the pending action type.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThenSet(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                // Shares the track's now-playing text as plain text through the system chooser;
                // errors appear as toasts and start nothing.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent ix = null;
                        if (playlist != null) {
                            AudioItem t = playlist.getItem(itemId);
                            if (t != null) {
                                String text = buildNowPlayingText(t);
                                // The selectedIndex fallback applies only if buildNowPlayingText
                                // returns an empty string.
                                text = text.length() != 0 ? text : getString(R.string.listening_to, TitleFormatter.format(this,
                                        selectedIndex));
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                ix = intent;
                            } else {
                                int messageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageResId = R.string.error_no_playlist;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (ix != null) {
                            startActivity(ix);
                        }
                    }
                    break;
                // Download, then play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent and handed to the cache download, so playback starts when the file
                // is ready. Each PendingIntent takes its own IdGenerator request code, because
                // PendingIntents differing only in extras would otherwise share one identity.
                // Without a bound cache service the same request goes out as a DOWNLOAD intent.
                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist curPlaylist = playlist;
                            String title = audioItem.title;
                            // AudioService intent to start playback
                            Intent playRemoteContentIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                            playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemId);
                            playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194577_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads the saved playlist travels with the
                            // play intent, so the service can rebuild this playlist when it needs
                            // it.
                            Intent loadIntent = Audio194577_PlaylistManager.createLoadIntent(this, "Audio194577_playlist.json");
                            playRemoteContentIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                            // Create pending intent holding the one above
                            PendingIntent pi = PendingIntent.getService(this, requestId, playRemoteContentIntent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio194577_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback; non-downloadable tracks and live streams are ignored.
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    // Cancel a download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups start playback of the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio194577_activity_title);
                    break;
                // Pause is sent only when this row is the current track of the playlist the
                // service is playing.
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other track only the stored progress is reset, which needs the cache
                // service.
                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            updateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio194577_activity_title);
    }

    /**
     * Sets the current index first so the list shows the selection even without a service. The
     * track comes from the adapter, and a missing track stops here. With a service, the single
     * in-memory playlist is handed over and a PLAY intent carries the index; trackTitleView is
     * cleared so the next title update looks the view up again. If the service is not bound yet,
     * the same intent is used to bind, and updateSeekBar then runs on connect.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track == null) {
            return;
        }

        if (audioService != null) {
            // Set playlist reference to the single playlist that is in memory
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lower-cases the fixed word, yielding "audio_event".
     */
    private static String getEventName() {
        String event = "Audio";
        return event.toLowerCase() + "_event";
    }

    /**
     * Differs from the permission request codes 1 to 3 so onActivityResult can tell the settings
     * screen's return apart.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                int pendingPermissionType = Audio194577.this.pendingPermissionType;
                int curTrack = pendingTrackPosition;
                if (pendingPermissionType != -1 && curTrack != -1) {
                    requestWriteStorageThenSet(pendingPermissionType, curTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel only stops a fetch that exists; removeDialog makes the next
                        // request build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // new text; otherwise the saved offset could exceed the content
                                // height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Live streams use HtmlFetchTask unless their uri already failed, in which case
                // the dialog opens with empty stream data. Other tracks read their tags with
                // AssetInfoTask for assets or RemoteInfoTask otherwise. Without a pendingItem the
                // progress dialog is removed.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewFailedUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                                public void onResult(ShoutcastInfo response) {
                                    AudioItem item = audioItem;
                                    ShoutcastInfo info = response;
                                    showTrackInfoDialog(item, info);
                                }

                                // A failed stream is remembered so isNewFailedUrl skips it next
                                // time, and the dialog removal is posted to the handler's thread.
                                public void onError(String url, int code) {
                                    lastFailedUrl = audioItem.uri;
                                    pendingItem = null;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                // Remembers the uri too, but still opens the info dialog with
                                // empty stream data.
                                public void onTrackDoesNotProvideInfo(AudioItem item) {
                                    lastFailedUrl = audioItem.uri;
                                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                                }
                            };
                            HtmlFetchTask fetchTask = new HtmlFetchTask(callbacks);
                            infoTask = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        } else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            // Tag results fill title, album, artist and year and blank the stream
                            // and description sections; the progress dialog is swapped for the
                            // info dialog on the handler's thread.
                            public void onTrackInfo(TrackInfo tr) {
                                trackInfoTitle = tr.title;
                                trackInfoAlbum = tr.album;
                                trackInfoArtist = tr.artist;
                                trackInfoYear = tr.year;

                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public void onTrackFailedCheckingForInfo(AudioItem item) {
                                lastFailedUrl = audioItem.uri;
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            public void onTrackDoesNotProvideInfo(AudioItem item) {
                                pendingItem = null;
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            infoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String dir = playlist != null ? playlist.folder : "Audio194577/playlist_662325_661033_194577";
                                if (dir != null && !"".equals(dir)) {
                                    // Asset uris are relative to the playlist folder: folder
                                    // "Audio194577/playlist_662325_661033_194577" and uri "a.mp3"
                                    // give "Audio194577/playlist_662325_661033_194577/a.mp3".
                                    path = dir + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the task and the pending item and removes
                                // the progress dialog, so no info dialog appears.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                            infoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl; null is never new. With
     * lastFailedUrl "x", "y" gives true and "x" gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog. ShoutcastInfo.empty() is compared by reference, so only that very object
     * counts as no data. With data, the song title is appended after two line separators and the
     * stream section lists online or offline status (online when streamStatus is non-zero),
     * listeners, peak, maximum and bitrate on five lines; artist, album and year are blanked and
     * the description comes from the item.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String description = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        description = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio194577_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio194577_activity_title);
                break;
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem at = audioService.getCurrentItem();
                    if (at != null && at.isUriShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += at.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
                text = text.length() == 0 ? getString(R.string.listening_to, TitleFormatter.format(this, selectedIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, player state and current track on every pause, so a later
        // refreshList scrolls back to them.
        savePlaylistState();
        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194577_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        statusBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity's own preferences file.
     */
    private void savePlaylistState() {
        LinearLayoutManager mgr = layoutManager;
        if (mgr == null) {
            return;
        }
        int listIndex = mgr.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position. With both a playlist and a service, an autoplay request, or else a pending
     * refresh, starts its track only when the service is stopped or is paused on a different
     * playlist, so current playback of this playlist is not interrupted. Without either request it
     * returns before touching playback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194577);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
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
            boolean isCurrentlyPlaying = false;
            if (autoPlayTrack >= 0) {
                // Did user request autoplay of a track?
                isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying)) {
                    // Start playback if service is idle or paused on another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying)) {
                    // Start playback if service is idle or paused on another playlist
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194577_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from the shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
