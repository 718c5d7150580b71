/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a control strip holding play, pause, previous, next, a seek bar and shuffle
 * and repeat indicators. Loading, expanding and saving the playlist are sent to
 * Audio194627_PlaylistManager as service intents, and the playlist itself is passed both ways
 * through that manager's static current-playlist slot. Results come back as local broadcasts:
 * PlaylistManagerReceiver swaps in the new list and pushes it to the player, and
 * AudioServiceReceiver updates the strip only while the service is playing this screen's list.
 * Services are bound and receivers registered in onStart and released in onStop. Shuffle and
 * repeat choices are kept in shared preferences, and each row's context menu leads to
 * sound-setting permission flows, sharing, caching and a track-info dialog.
 */
package com.mivorio.dev661033.app662325;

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
 * The activity serves as the click listener for every control-strip button and also as the
 * context-menu and item-click listener that updateAdapter hands to PlaylistAdapter, so row taps
 * and long presses come back to onItemClick and onCreateItemMenu.
 */
public class Audio194627 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private View trackInfoView;
    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; shouldShowAds asks it whether the "none" key is
     * enabled for this activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * The background fetch that is loading track info for the dialog; onDestroy and the progress
     * dialog's cancel listener cancel it, and each result callback clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The row whose info is being fetched. It is saved under "GettingTrackInfo", and a non-null
     * value on restore makes onCreate request the saved playlist with a max age of 0 instead of
     * one day.
     */
    AudioItem trackInfoItem;
    /**
     * trackInfoTitle through trackInfoDescription hold the text that onPrepareDialog puts into the
     * info dialog (id 2); a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, read when state is saved and scrolled back to
     * once the dialog's description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. Other code
     * compares it with R.string.no_track to decide whether the title may be replaced, and it is
     * restored from "StatusText".
     */
    private String statusText;
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStart and playTrack
     * bind only when both this and serviceBinding are false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Used only as the argument to TitleFormatter.format when a share text would otherwise be
     * empty.
     */
    int nowPlayingIndex = -1;
    private Playlist playlist;
    /**
     * URL of the last track-info page fetch that failed; isNewHtml returns false for it, so the
     * same live-stream page is not fetched again. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), also used as the
     * permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index that goes with pendingPermissionRequest; both are reset to -1 together on every
     * exit from the permission flows.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; the first of
     * onServiceConnected or updateAdapter to see both clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Placeholder tints until applyThemeColors, called at the end of onCreate, sets both from the
     * theme or an explicit color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;
    private boolean retainingInstance;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether the
     * refresh action, playlist saving and reload on restart apply.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when stopRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu can
     * apply it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private CacheCallbacks loader;
    /**
     * These flags decide which entries onCreateItemMenu adds and which context groups
     * onContextItemSelected acts on; with the values here only share and track info are offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean soundMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int displayRotation = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
     * whichever of onServiceConnected or updateAdapter first has both the playlist and the
     * service, and takes precedence over playFirstOnLoad.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the menu, then keeps or removes the share and refresh items from the flags.
     * refreshItem is cached here because the spinner methods can only change its action view after
     * this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // The refresh item exists only for expandable playlists; when an expansion started before
        // the menu existed, the deferred action view is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Marks the checked entries in the shuffle and repeat submenus from the stored modes each time
     * the menu opens, so they match changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_off;
                // Any stored mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOption = shuffleMenu.findItem(id);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS pick their own entries; OFF and any other mode keep the
                // "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(id);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, refresh, shuffle, repeat, go-to-current and share; anything not marked handled
     * is passed to the base class, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes through the service's own stop action via startService, so nothing
                // happens until the service is bound.
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, Audio194627.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded list arrives.
                savePosition();
                startPlaylistExpand();
                getEventKey();
                getString(R.string.Audio194627_activity_title);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives the item
            // after the mode is stored.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Each repeat entry is handled only when a playlist exists; without one the base class
            // receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio194627.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the player's now-playing text plus the item URI when the URI is shareable;
            // otherwise builds text from this playlist's current item. For a title "Song" and a
            // shareable URI "u", the text is the listening_to string for "Song" followed by " u".
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Player has a track loaded
                    String title = audioService.getNowPlayingText();
                    // The player's placeholder no_track text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isUriShareable()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += item2.uri;
                        }
                    }
                } else {
                    // Otherwise use the current item of our own playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        listeningText = buildListeningText(item2);
                    }
                }
                // When neither source gave text, a title formatted from nowPlayingIndex is wrapped
                // in listening_to.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, TitleFormatter.format(this, nowPlayingIndex));
                }
                final Intent i = new Intent(android.content.Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

                startActivity(i);
                handled = true;
                break;
            default:
        }

        boolean superReturn = true;
        if (!handled) {
            superReturn = super.onOptionsItemSelected(item);
        }

        return superReturn;
    }

    /**
     * A background of -1 keeps the current strip background; the icon color goes to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            // R.id.music_controls is the stub's id before onCreate inflates it and the inflated
            // view's id afterwards, so the cast holds only after onCreate.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(iconColor);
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
        return getString(R.string.Audio194627_activity_title);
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

    /**
     * When the player binds, it becomes the shared AudioService reference, the seek bar and
     * buttons are refreshed, and the two playlists are reconciled: the service's copy is adopted
     * when it is the same list, and ours is given to the service when it has none. Pending
     * auto-play requests are then carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // Restarts the paused blink for a player already paused on this screen's list, for
            // example after rotation.
            if (audioService != null && isPlayingQueue()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off are set every time a playlist is handed
                        // to or taken from the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it takes this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 4, track 4 plays here and both pending
                // requests are cleared, so updateAdapter will not play a track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Update shuffle icon now that we have the service
            updateShuffleIcon(getShuffleMode());
            // Update repeat icon now that we have the service
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service, bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Caches the service reference for the context menu, cache sync and hasCachedFile, then
        // points it at its working file and preloads this screen's cache file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194627_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader field is dropped together with the connection.
            loader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; resetBlink stops the
     * timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    /**
     * Publishes an empty playlist that carries the folder, source, current modes and this class
     * name as its id, then asks the manager to fill it from the track resource arrays and save it
     * as Audio194627_playlist.json. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio194627_PlaylistManager.class);

        // Give the playlist manager an empty playlist with the current settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194627/playlist_662325_661033_194627";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The slot has to be set before startService so the manager finds the settings when it
        // handles the EXPAND action.
        Playlist dummyPlaylist = expander.build();
        Audio194627_PlaylistManager.setCurrentPlaylist(dummyPlaylist);

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194627_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194627_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194627_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194627_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194627_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Installs refresh_action_view on the refresh item while expansion runs;
        // startRefreshSpinner removes it when PLAYLIST_EXPANDED or an expansion error arrives.
        stopRefreshSpinner();
    }

    /**
     * The item id is the row index (onCreateItemMenu adds entries as group, row index) and the
     * group id selects the action. Groups 1 to 4 and 6 come from onCreateItemMenu, while 11 to 19
     * cover caching, playback and download actions. Handled groups return true; an id of -1 and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs system-settings write access before the storage
                    // permission step; without it a dialog leads to the system settings screen and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, which);
                    } else {
                        requestSettingsPermission(1, which);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (soundMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, which);
                    } else {
                        requestSettingsPermission(2, which);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, which);
                    } else {
                        requestSettingsPermission(3, which);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    intent = null;
                    // Both failure cases toast, and the share sheet opens only when an intent was
                    // built.
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(which);
                        if (listItem != null) {
                            String listeningText = buildListeningText(listItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, TitleFormatter.format(this, nowPlayingIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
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
                break;
            // Asks the cache to download the row and start playback when done: a PLAY intent for
            // this row, this list's id and a pending playlist-load intent are wrapped in
            // PendingIntents and passed to the cache service directly or through a DOWNLOAD
            // intent.
            case 11:
                // Play offline
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        // Only downloadable, non-live items can be cached; other rows do nothing.
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), so repeated requests are not merged into one
                            // PendingIntent with the same code and matching intent.
                            int id = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item2.title;
                            final Intent playOfflineIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, Audio194627.this, AudioService.class);
                            playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", which);
                            playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194627_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }

                            // Pass a load intent from the playlist manager
                            Intent playlistLoadIntent = Audio194627_PlaylistManager.createLoadIntent(this, "Audio194627_playlist.json");
                            playOfflineIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, id, playOfflineIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with the URI and autoplay extras starts it.
                                if (cacheService != null) {
                                    String uri = item2.uri;
                                    cacheService.download(uri, false, true, autoPlayIntent);
                                } else {
                                    // Start the cache service with a download request
                                    final Intent cacheIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getString(R.string.Audio194627_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Same download path as group 11, but with no autoplay, so the file is only cached.
            case 12:
                // Make available offline
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                String uri = item2.uri;
                                cacheService.downloadFile(uri);
                            } else {
                                // Start the cache service with a download request
                                final Intent cacheIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Unpin
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        String uri = item2.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(which);
                getEventKey();
                getString(R.string.Audio194627_activity_title);
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (playlist.isSameAs(current)) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(), null, Audio194627.this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (playlist.isSameAs(current)) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(), null, Audio194627.this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;
            // For the row now playing, the player seeks to 0 and the stored progress is cleared;
            // for any other row only the stored progress is cleared. The list is redrawn only when
            // something was reset.
            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    Playlist current = audioService.getPlaylist();
                    if (playlist.isSameAs(current) && playlist.isCurrentIndex(which)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(which), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        // When not playing this item
                        cacheService.updateProgress(playlist.getUri(which), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes the file directly; otherwise a DELETE intent starts
            // it.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        if (cacheService != null) {
                            String uri = item2.uri;
                            cacheService.deleteCachedFile(uri);
                        } else {
                            // Start the cache service with a delete request
                            final Intent cacheIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Records the row and opens the progress dialog; onPrepareDialog for
            // DIALOG_GET_TRACK_INFO reads trackInfoItem and starts the matching fetch.
            case 6:
                // Get info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(which);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE action, so
     * the manager can find it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.action.SAVE", null, this, Audio194627_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194627_playlist.json");
        Audio194627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles player broadcasts on the local broadcast manager while registered between onStart
     * and onStop. Every broadcast is dropped unless the service is playing this screen's playlist,
     * so another screen's playback does not change this strip.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Any title other than the no_track text is blanked when playback stops.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused marks follow the
                // player.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. When the player is stopped
                // and the current title is not no_track, a non-empty text is replaced by "", so a
                // late broadcast cannot bring back a stopped track's title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, clear the text unless it already shows no track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's current one and push it to the player, NOT_LOADED falls back to expanding
     * from resources, and ERROR only matters for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service is playing this playlist
                boolean playingThisQueue = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist counts as playing this queue, so it receives the
                    // new list.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingThisQueue = true;
                    }
                }
                // Shuffle/repeat come from preferences, falling back to the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist dummyPlaylist = Audio194627_PlaylistManager.getCurrentPlaylist();
                if (dummyPlaylist != null) {
                    // Replace our playlist entirely with what was loaded
                    playlist = dummyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter update so the player's current track is mapped into
                    // the new list first.
                    syncPlayerPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again together with the modes just applied.
                    savePlaylist();

                    // Send this over to the player if exists
                    if (playingThisQueue) {
                        // playingThisQueue is true only when audioService was non-null above, so
                        // the service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingQueue()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so one is built from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service is playing this playlist
                boolean playingThisQueue = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingThisQueue = true;
                    }
                }
                // Shuffle/repeat come from preferences, falling back to the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist dummyPlaylist = Audio194627_PlaylistManager.getCurrentPlaylist();
                if (dummyPlaylist != null) {
                    // Replace our playlist entirely with what was expanded
                    playlist = dummyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Send this over to the player if it's already running
                    if (playingThisQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Clears the refresh action view whether or not a playlist came back.
                startRefreshSpinner();
            } else if ("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the refresh item's action view and any deferred request; called once expansion ends
     * and from onStop.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * With the menu ready the refresh_action_view layout is installed at once; before that the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            // Applied once the options menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Copies the player position to the seek bar and time label and reposts itself every 1000 ms
     * while the player reports playing; once it is not playing the chain ends until updateSeekBar
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows 0:00 on the label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Needs both the timer and the label; a missing time view leaves the timer as it is.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the strip from the player. When it plays this list, the seek bar is enabled with
     * the track duration as maximum, the times and title are set, and the progress chain starts
     * while playing; otherwise the bar is disabled and the strip shows no track. The bar is looked
     * up each call because onStop drops it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title comes from the player only when none is shown yet or it still
                    // shows no_track, so an error title set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: at position 65000 with duration 180000 the bar is set to 65000 of
                    // 180000 and the labels show TimeFormatter's text for those values.
                    int progress = audioService.getPosition();
                    String currentTime;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Initialize the progress to 0
                    seekBar.setProgress(0);
                }
                // Only drags by the user move the player, and only when it plays this list; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null in this branch, since isPlayingQueue was true above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                resetBlink();
                // Redrawing the list clears any playing mark from rows of this list.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service, this playlist and the service's playlist exist and isSameAs
     * matches them; it gates the strip updates, prev and next, seeking and the player broadcasts.
     */
    private boolean isPlayingQueue() {
        boolean playingThisQueue = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    playingThisQueue = true;
                }
            }
        }

        return playingThisQueue;
    }

    /**
     * A color of -1 means use the text color of the theme named by the toolbar_theme attribute;
     * without such a theme activeColor keeps its previous value. inactiveColor becomes that
     * theme's secondary text color, or activeColor when there is no theme. Buttons, title and time
     * labels get activeColor and the two indicators get inactiveColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Use the toolbar theme's text color if one is defined
            int textThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textThemeId));
                activeColor = color;
            }
        } else {
            // Fixed color
            activeColor = color;
        }
        inactiveColor = activeColor;
        int textThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            int defaultColor = activeColor;
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textThemeId), defaultColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor; any other mode restores the plain shuffle drawable
     * with inactiveColor, so the icon reads as on or off by its tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorToUse = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorToUse = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    final Drawable sequentialDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(sequentialDrawable);
                    break;
            }
            imageView.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted
     * activeColor; OFF shows the repeat drawable in inactiveColor. The SRC_IN filter set after the
     * switch replaces the colorPrimary filter set for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorToUse = inactiveColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    colorToUse = activeColor;
                    final Drawable singleDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(singleDrawable);
                    break;
                case ALL_TRACKS:
                    final Drawable allDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(allDrawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = activeColor;
                    break;
                case OFF:
                default:
                    final Drawable offDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(offDrawable);
                    break;
            }
            imageView.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and this playlist, updates the icon, stores the name under
     * "REPEAT_MODE" with a synchronous commit so getRepeatMode reads it back at once, and shows
     * the optional toast. The menu passes null and the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the icon right away
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the mode on this list and reshuffles it when turning shuffle on. The service's list
     * is reshuffled only when it is missing a counterpart here or its order differs from ours, so
     * a list already holding our new order is left alone. The name is committed under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the icon right away
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when the key is missing; the playlist and service
     * fallbacks apply only when no preferences object is returned. A stored name that RepeatMode
     * does not define makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            final String result = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(result);
        }
        if (repeatMode == null) {
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            final String result = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(result);
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * One Toast is reused, so quick taps on the indicators replace the message on screen instead
     * of queueing new toasts.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio194627.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the player without losing the track it is on. When
     * the service holds a different playlist that is not the same list, nothing is handed over.
     * Otherwise the now-playing item's index is carried into the new list, the player state is
     * copied, and the service takes the new list.
     */
    private void syncPlayerPlaylist(Playlist sourcePlaylist) {
        // Check if player playlist needs updating
        if (audioService != null && sourcePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(sourcePlaylist)) {
                        return;
                    }
                    // Get the current track index in the service playlist.
                    int i = servicePlaylist.getCurrentIndex();
                    // If that index doesn't hold the item being played, look the item up in the new playlist
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            i = sourcePlaylist.indexOf(nowPlaying);
                            if (i == -1) {
                                // Fall back to matching by URI
                                i = sourcePlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // Keep the current track in the new playlist
                    if (sourcePlaylist.isValidIndex(i)) {
                        sourcePlaylist.setCurrentIndex(i);
                    }
                }
                sourcePlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist at all takes the new list directly.
            audioService.setPlaylist(sourcePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the playlist to the list view, creating the adapter once and swapping lists
     * afterwards, restores the saved scroll row, then carries out a pending auto-play. It returns
     * early without a RecyclerView, and playback waits until the service is bound.
     */
    private void updateAdapter() {
        // Update the list
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        {
            // Reads "listIndex" from the activity's own preferences, written by savePosition; 0
            // when never saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisQueue = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only when the player is stopped, or paused on another list, so
                // listening in progress is not interrupted. The auto-play request is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisQueue)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                // Play the first item on this playlist
                boolean playingThisQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisQueue)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int which) {
        if (which < 0) {
            return;
        }
        playTrack(which);
        getEventKey();
        getString(R.string.Audio194627_activity_title);
    }

    /**
     * Moves this list's current index, checks through the adapter that the row exists, hands the
     * list to the service and sends PLAY with the index. It needs recyclerView, which onCreate
     * sets; an unknown row returns before the service is contacted.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Make sure item is valid
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Make sure player is using the latest copy of the playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent i = new Intent(audioService.getPlayAction(), null, Audio194627.this, audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);

            startService(i);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // An unbound service is bound now so onServiceConnected refreshes the strip; a bound
            // one is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Play and pause occupy the same place and exactly one is visible. Pause shows only when the
     * player is playing and playing this list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisMedia = isPlaying;
        if (isPlaying) {
            if (!isPlayingQueue()) {
                playingThisMedia = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisMedia) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisMedia) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * maxAge is in milliseconds and tells the manager how old a saved Audio194627_playlist.json
     * may be; callers pass 0 or 86400000, which is one day. The result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.action.LOAD", null, this, Audio194627_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194627_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-strip buttons. Play hands this list to the service first; prev and next
     * go to the player only when it plays this list, and otherwise just move this list's current
     * row. The indicators toggle shuffle and cycle repeat with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent i = new Intent(audioService.getPlayAction(), null, Audio194627.this, audioService.getClass());
                    // Plays this list's current index, or 0 when there is no playlist.
                    i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventKey();
                    getString(R.string.Audio194627_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getPauseAction(), null, Audio194627.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, Audio194627.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingQueue()) {
                    final Intent i = new Intent(audioService.getPrevAction(), null, Audio194627.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        // Update the current position so it can be seen
                        playlist.previous();
                        // Refresh displayed track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio194627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    final Intent i = new Intent(audioService.getNextAction(), null, Audio194627.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        // Update the current position so it can be seen
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Refresh displayed track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio194627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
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
     * statusText is updated even without a view, so the text survives in saved state and in later
     * checks against no_track.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index in the activity's private preferences. Nothing is stored before the layout
     * manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Closes the progress dialog and opens the info dialog for a live stream. It posts to mHandler
     * so the dialog work runs on the main thread even when called from a fetch callback. A null
     * info, or the empty instance by reference, shows just the item title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String titleText;
                    String shoutcastText;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: an item "Radio" whose stream reports song "Tune" gets the title
                        // "Radio", two line separators, then "Tune"; an empty song title leaves
                        // just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            titleText = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            titleText = item.title;
                        }
                        // A non-zero streamStatus reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line separator.
                        shoutcastText = getString(
                                info.streamStatus != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        titleText = item.title;
                        shoutcastText = "";
                    }
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so those sections are hidden.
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

    /**
     * Builds share text as title, then optional "(artist, album, year)" with only the present
     * parts, then the URI when shareable, wrapped in R.string.listening_to. Example: title "Song",
     * album "Best", year "1999", no artist gives "Song (Best, 1999)". Without a title the URI
     * alone is used, and a null item wraps an empty string.
     */
    private String buildListeningText(AudioItem listItem) {
        String nowPlayingText = "";
        if (listItem != null) {
            if (listItem.title != null && listItem.title.length() > 0) {
                String artist = listItem.artist;
                String album = listItem.album;
                String year = listItem.year;
                String trackInfo = listItem.title;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackInfo += album;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }
                if (listItem.isUriShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += listItem.uri;
                }
                nowPlayingText = trackInfo;
            } else {
                if (listItem.uri != null) {
                    if (listItem.uri.length() > 0) {
                        nowPlayingText = listItem.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Turns a RingtoneManager type (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4) into its
     * display name for the error toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundTypeNumber) {
        int soundTypeString;
        switch (soundTypeNumber) {
            case 1:
                soundTypeString = R.string.ringtone;
                break;
            case 2:
                soundTypeString = R.string.notification_sound;
                break;
            case 4:
                soundTypeString = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeNumber);
        }

        return getString(soundTypeString);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists at the path the service gives for that name.
     */
    private boolean hasCachedFile(String filename) {
        boolean hasFile = false;
        if (cacheService != null) {
            if (filename != null) {
                if (filename.length() > 0) {
                    File testFile = new File(cacheService.getFilePath(filename));
                    if (testFile.exists()) {
                        hasFile = true;
                    }
                }
            }
        }

        return hasFile;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE count as having no radio; without a
     * TelephonyManager a radio is assumed. Ringtones are only offered and set with a radio.
     */
    private boolean hasCellularRadio() {
        boolean cellularRadio = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                cellularRadio = false;
            }
        }

        return cellularRadio;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives; the
     * cancel listener covers back presses.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second step of setting a sound: records the request and row, then checks the
     * external-storage write permission. Granted maps request code 1, 2 or 3 to the ringtone,
     * notification or alarm type and clears the request. Otherwise a rationale dialog or a direct
     * request follows, with the request code as the permission request code so
     * onRequestPermissionsResult can finish it.
     */
    private void setSoundWithPermission(int requestCode, final int which) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = which;
        final String writeSettig = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, writeSettig);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeSettig)) {
                int message = R.string.file_save_permission_request;
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused here because the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio194627.this, new String[]{
                                                writeSettig
                                        },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(message), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writeSettig}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage-permission request begun in setSoundWithPermission, using the stored row
     * index, if the first result is granted. The pending request is cleared whatever the outcome,
     * and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 is the request code of the write-settings screen opened by requestSettingsPermission. If
     * access was granted the pending request moves on to the storage step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canSettings = true;
        // Check if the API supports such permission change and check if permission is granted
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canSettings = Settings.System.canWrite(Audio194627.this);
        }

        return canSettings;
    }

    /**
     * Records the request, then explains and on confirmation opens the system write-settings
     * screen for this package; the answer comes back in onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, final int which) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = which;
        int message = R.string.write_settings_permission_request;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(message), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and a
     * cellular radio when the type is ringtone, toasting the first failure. Otherwise it sends the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setItemAsSound(int index, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        } else {
            Toast.makeText(Audio194627.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio194627.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(Audio194627.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio194627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio194627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while a configuration change keeps the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playlist position whenever the screen leaves the foreground, so
        // updateAdapter can restore them later.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Cancels any info fetch and drops the service reference so late callbacks find nothing to
     * use; the connection itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Sets up the control strip and list, restores dialog and title state, reads the auto-play
     * extra, then gets a playlist. Expandable track lists are loaded through the manager unless it
     * is already busy, and plain lists are built from the resource arrays at once. Playback waits
     * for onStart to bind the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194627_activity_title);

        // The control strip is inflated from a stub. After inflation the id R.id.music_controls
        // resolves to the inflated view used by applyToolbarColors.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id set in the inflated layout.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the following calls and many later methods use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldAutoPlay = false;

        // Retrieve saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch was running when the state was saved, so onPrepareDialog will restart
            // it, and the saved playlist is requested with a max age of 0.
            if (trackInfoItem != null) {
                shouldAutoPlay = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // result reaches playlistReceiver once onStart registers it.
        if (!Audio194627_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist has to be loaded by the playlist manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194627_track_types, R.array.Audio194627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0;
                if (!showingTrackInfo && !shouldAutoPlay) {
                    // Accept a saved playlist up to a day old
                    maxAge = 60 * 60 * 24 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four track resource
                // arrays with the stored modes and this class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194627/playlist_662325_661033_194627";
                expander = expander.fromResources(this, R.array.Audio194627_track_files, R.array.Audio194627_track_titles, R.array.Audio194627_track_descriptions, R.array.Audio194627_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the track arrays; after recreation their
                // restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio194627_track_types, R.array.Audio194627_track_files);
            }
            if (Audio194627_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon and text colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog; its inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it each time it opens. DIALOG_GET_TRACK_INFO is the indeterminate progress dialog
     * shown during a fetch, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so the dialog is not
                                // reopened on restore.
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
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads back. The scroll offset is
     * taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            // Get current scroll position of track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player (with the START action) and the cache service, registers the three
     * receivers on the local broadcast manager, then refreshes the strip. The null checks and
     * binding flags keep a second onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type from preferences is read again each time the screen becomes visible.
        mediaMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            // serviceBinding is set before bindService so playTrack does not bind again while the
            // connection is still pending.
            serviceBinding = true;
            final Intent i = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, Audio194627.this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            // Categories are added only to the filters; local broadcasts are matched by action.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194627.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs now with whatever service is known; onServiceConnected runs it again once the
        // binding completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver and drops cached views that
     * updateSeekBar and setTrackTitle look up again. Broadcasts sent while stopped are not
     * received.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194627_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh action view so a restarted screen begins without it.
        startRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to the screen an expandable list is refreshed from the manager's status: EXPANDED
     * expands again, and SAVED reloads the saved file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus loadStatus = Audio194627_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                // Reload saved playlist in case it was refreshed in the background
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog ids: 2 is the track-info dialog, and this one is the progress dialog during a fetch.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private Toast toast = null;

    /**
     * For id 2, fills the info dialog from the trackInfo fields. For DIALOG_GET_TRACK_INFO, starts
     * the fetch for trackInfoItem: live streams fetch their status page, assets are read from the
     * APK and other items go through RemoteInfoTask. Each path ends by showing dialog 2 or
     * removing the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text; the remaining
                    // sections are hidden when their values are missing or empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling before layout would have no height to scroll
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // For a live stream whose URL last failed, the fetch is skipped and the dialog
                // opens with only the item title.
                if (item.type.isLiveStream()) {
                    // Skip the page fetch for a URL that already failed
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // A null result records the URL as failed, and the dialog still
                                // opens with the plain title.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 record the URL as failed, so other error
                                // codes allow another attempt.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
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
                trackInfoItem = item;
                TrackInfoListener callbacks = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        // An empty title from the file falls back to the playlist title; the
                        // description comes from the playlist item.
                        trackInfoTitle = info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // First check if it's a bundled asset
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio194627/playlist_662325_661033_194627";
                        // The asset path is the playlist folder plus the item URI, for example
                        // "Audio194627/playlist_662325_661033_194627/track.mp3"; with a null or
                        // empty folder the URI is used alone.
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // A remote track
                RemoteInfoTask task = new RemoteInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item was recorded, so the progress dialog is removed on the next main-thread
            // turn.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * False for null; otherwise true unless the URL equals the one that last failed.
     */
    private boolean isNewHtml(String pageUrl) {
        boolean ok = false;
        if (pageUrl != null) {
            if (!pageUrl.equals(lastBadHtml)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType mediaMode = PlayerType.STREAM;
    /**
     * True while a bind request is outstanding or bound; reset with serviceBound in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; the fetch
     * callbacks post dialog changes through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Builds the long-press menu for a valid row; every entry uses the row index as item id and
     * its action's group id, which onContextItemSelected reads back. Invalid rows or a missing
     * playlist leave the menu empty.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int which) {
        if (playlist != null) {
            if (playlist.isValidIndex(which)) {
                AudioItem item = playlist.getItem(which);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only when the row resolves to an item; the
                    // header then shows its title.
                    menu.add(6, which, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    // The ringtone entry also needs a cellular radio, matching the check in
                    // setItemAsSound.
                    if (hasCellularRadio()) {
                        menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (soundMenuEnabled) {
                    menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, which, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist, the services and hasCachedFile through this
         * reference, so it must be set before execute.
         */
        Audio194627 activity;

        /**
         * With the player bound, each item's cache entry is reconciled: pinned items lose the pin
         * when storage is off or the file is gone, downloaded ones are pinned or reset, queued
         * ones download when auto-download is on, and stale playing or streaming marks become
         * STOPPED. The item the player is on gets PLAYING, STREAMING or PAUSED. Without the player
         * only the pin reconciliation runs. The loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list no item can match as now playing.
                    AudioItem nowPlaying = playingThisQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisQueue || !isNowPlaying)) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisQueue && isNowPlaying) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.updateStatus(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
