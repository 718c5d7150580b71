/*
 * Android screen that lists an audio playlist, drives playback through a bound AudioService and
 * manages cached downloads through a bound AudioCacheService. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio194601_PlaylistManager service; the results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and keeps the service in step. Services are
 * bound and receivers registered in onStart and released in onStop, so service-dependent code
 * null-checks audioService and audioCacheService. Row context menus lead to permission prompts,
 * ringtone setting, downloads and a track-info dialog fed by background tasks. Shuffle and repeat
 * modes are stored in shared preferences and reapplied to both playlists.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's row-click and
 * context-menu listener, so every user action on the list or the controls ends up in a method of
 * this class.
 */
public class Audio194601 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean startupPending = true;

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();
    /**
     * Last accent color passed to applyToolbarColors with a value other than -1; it becomes the
     * background of the music controls bar.
     */
    private int accentColor;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The six trackInfo strings are what dialog 2 shows; they are filled either by the
     * TrackInfoListener in onPrepareDialog or by showTrackInfo, and saved and restored across
     * configuration changes under matching "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info text; read back in onSaveInstanceState while the
     * dialog is up and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position, so both only act once it exists.
     */
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel; when restored as
     * true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Saved as the parcelable "GettingTrackInfo", so a rotation during a fetch restarts the fetch;
     * cleared once a result or failure is handled or the progress dialog is cancelled.
     */
    AudioItem pendingItem; // The AudioItem that we're getting info for

    /**
     * Whichever of HtmlFetchTask, AssetInfoTask or RemoteInfoTask is fetching info for
     * pendingItem; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Sent as the PLAYER_TYPE extra on play and bind intents.
     */
    static final int PLAYER_MEDIA = 0;

    /**
     * Playlist file name handed to the playlist manager for load, save and expand requests, and
     * used to build the load intent given to the audio service.
     */
    static final String AUDIO_SAVE_FILENAME = "Audio194601_playlist.json";
    /**
     * Passed to the cache service's setCurrentFile as soon as the cache connection is made;
     * DOWNLOAD_FILE_FILENAME below goes to its preload call at the same moment.
     */
    static final String ITEM_CACHE_FILENAME = "audio_cache.dat";
    static final String DOWNLOAD_FILE_FILENAME = "Audio194601_cache.dat";

    // Used to set ringtones
    static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * These request codes serve twice: as the Android permission request code and as the selector
     * that maps to a RingtoneManager type in ensureStoragePermission and
     * onRequestPermissionsResult, so the three values must stay distinct.
     */
    static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    // Used to check for WRITE_SETTINGS setting
    static final int REQUEST_WRITE_SETTINGS_ENABLED = 50;

    /**
     * Stream address whose metadata fetch last failed with code -3 or -1; hasNewHtml refuses to
     * fetch it again. Declared volatile because the error callback that writes it is not tied to
     * the thread that reads it. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built directly; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; refreshPlaylistView and the service connection callback start track 0
     * when it is set and then clear it.
     */
    private boolean autoPlayPending; // Start playback when playlist is loaded
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action of the options menu; null until the menu is created, or when needsRefresh
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * starts the spinner once the item is available.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needsRefresh;
    boolean showingTrackInfoPlaceholder_unused_guard = false;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own copy when the
     * service connects, or by the playlist manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheCallbacks infoLoader;
    /**
     * Passed to TitleFormatter.format to build the fallback "listening to" text when no better
     * share text exists.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingItemIndex, remembers which ringtone request is waiting for a permission
     * answer; -1 means nothing is pending, and every accept, decline or result path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The three receivers are non-null only while registered, between onStart and onStop; the null
     * checks in onStart keep them from being registered twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in onServiceConnected and kept until onDestroy; it is not cleared on
     * disconnect or unbind, so code reading it always null-checks first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * When this is null, download, delete and cancel requests fall back to startService intents or
     * are skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Also compared against the no_track string to decide whether a new now-playing text may
     * replace the current title.
     */
    private String statusText; // Status text saved and restored for orientation changes
    private PlayerType playerType = PlayerType.STREAM;

    private PlaylistCacheTask cacheTask;

    /**
     * Looked up lazily by setTrackTitle; set to null in onStop and in playTrackAt, which makes
     * refreshPlaybackUi replace the title with the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB defaults kept until applyThemeColors computes colors from the toolbar theme; active is
     * used for the enabled indicators and controls, inactive for the disabled shuffle and repeat
     * icons.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only in the connection callback; serviceBindPending covers the gap
     * between bindService and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private SeekBar seekBar;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; reset to -1 once playback of that
     * track has been requested.
     */
    private int autoPlayTrack = -1; // Index of track to start playing once ready
    /* Playlist module options */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /* Flag for blink timer to keep track of on/off */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Starts the storage-permission step of setting a ringtone, notification or alarm sound. It
     * records the request, then, if WRITE_EXTERNAL_STORAGE is missing, shows a rationale dialog or
     * asks directly, and the answer arrives in onRequestPermissionsResult. If the permission is
     * already held it calls setAsRingtone at once; for example code 2 with index 5 becomes
     * setAsRingtone(5, TYPE_NOTIFICATION). Any code other than 1, 2 or 3 does nothing but clear
     * the pending fields.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        // Save parameters for when permission is granted
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        String permission;
        // The permission string is assigned inside the call so that the rationale check below uses
        // the same name.
        boolean needsPermission = ContextCompat.checkSelfPermission(
                this, permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (needsPermission) {
            // Decide if we need to show alert explaining why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show alert with option to ask for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Request permission from the user
                                    ActivityCompat.requestPermissions(
                                            Audio194601.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionCode);
                                }
                                break;

                            // Cancel and any other button forget the request, so a later
                            // permission result can't act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Permission Granted
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSION:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later permission callback does not repeat the ringtone
            // request.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings changes by opening the system screen for this
     * package. The request is saved first, and onActivityResult continues with
     * ensureStoragePermission when the user returns with the permission on.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemIndex) {
        // Save parameters for when user enables WRITE_SETTINGS
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        // Show alert with option to ask for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Request WRITE_SETTINGS permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                            // The request code brings the return to the
                            // REQUEST_WRITE_SETTINGS_ENABLED branch of onActivityResult.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ENABLED);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Forget the pending request
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private static String getEventKey() {
        String baseName = "Audio";
        // Returns "audio_event": the base name lowercased with "_event" appended.
        return baseName.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge travels as a
     * millisecond extra; onCreate passes 86400000 (one day) normally and 0 while track info is
     * pending, and onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Create intent to load the playlist
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.LOAD", null,
                this, Audio194601_PlaylistManager.class);

        // Save filename - this module's playlist file
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", AUDIO_SAVE_FILENAME);

        // Maximum age of the saved playlist
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled here; every result still
        // reaches the superclass below.
        if (requestCode == REQUEST_WRITE_SETTINGS_ENABLED) {
            // The permission is re-queried rather than trusting resultCode, because the settings
            // screen only reports whether the user backed out.
            if (canWriteSettings()) {
                // Continue with the request that was waiting for WRITE_SETTINGS
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and indicator clicks by view id. Play, pause and stop become service
     * intents. Previous and next go to the service only when it holds this playlist; otherwise
     * they move this playlist's own current index and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Clicks are
     * ignored while audioService is null, except prev, next and the two indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play Button
                if (audioService != null) {
                    // The service plays whatever playlist it holds, so this playlist is handed
                    // over before the play intent is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", PLAYER_MEDIA);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio194601_activity_title);
                }
            }
            else if (id == R.id.pause) {
                // Pause Button
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When another playlist is active in the service, prev and next only move this
                // list's selection instead of changing what is playing.
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        // notifyDataSetChanged redraws the rows so the moved current index is
                        // highlighted.
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the stored preference rather than the playlist's field, so the toggle
                // follows what the user last chose even before a playlist exists.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Turn off shuffle
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Cycles through the three repeat modes; for example from ONE_TRACK the next click
                // gives ALL_TRACKS with the "repeating all songs" toast.
                switch (mode) {
                    case OFF:
                        // Repeat current track
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Repeat all tracks
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Repeat off
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles row context-menu choices. onCreateItemMenu puts the action in the group id and the
     * playlist position in the item id, so position comes from getItemId. Groups 11 to 19 are
     * handled here as well, although onCreateItemMenu only adds groups 1, 2, 3, 4 and 6. Returns
     * true for every handled group; unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm groups share one pattern: the write-settings
                // step comes first when it is missing, and its result leads into the
                // storage-permission step.
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                        else {
                            ensureWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                        else {
                            ensureWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                        }
                        else {
                            ensureWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        // intent stays null on any lookup failure, which makes the code below fall
                        // through to break after the error toast.
                        Intent intent = null;

                        // Try to get current playlist
                        Playlist playlist = this.playlist;
                        if (playlist != null) {
                            // Try to find item
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                // Build the intent
                                String text = buildTrackLabel(item1);

                                // If we didn't get a text string, use the track name
                                if (text.length() == 0) {
                                    String trackTitle;
                                    trackTitle = TitleFormatter.format(this, currentTrackIndex);
                                    text = getString(R.string.listening_to, trackTitle);
                                }

                                // Create sharing intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Did we get an intent to share?
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the fetch for pendingItem.
                case 6:
                    // Track info menu item selected
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-then-play. A play intent for this row is wrapped in a PendingIntent and
                // given to the cache service, which can send it when the download finishes. Live
                // streams and items that can't be downloaded are skipped.
                case 11:
                    // Play this track once it has been downloaded
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // Android doesn't treat two of them with similar intents as the same
                            // one.
                            int requestId = IdGenerator.next();

                            // Get an intent to play this audio item
                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev661033.app662325.audio.action.PLAY", null, this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE",
                                    PLAYER_MEDIA);

                            if (itemPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
                                        itemPlaylist.id);
                            }

                            // Add playlist manager prefix so the service knows how it was saved
                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio194601_PlaylistManager.getActionPrefix());

                            // Pass item title
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }

                            // Make an intent for loading the playlist
                            Intent loadService = Audio194601_PlaylistManager.createLoadIntent(this, AUDIO_SAVE_FILENAME);

                            serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadService, 0));

                            // Make a pending service to pass to the downloader
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestId, serviceIntent, 0);

                            // Did we get one?
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, the autoplay flag and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Start download and ask it to start playing the file when it's
                                    // done.
                                    Intent downloadService = new Intent(
                                            "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadService.putExtra(
                                            "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadService.putExtra(
                                            "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                            true);
                                    downloadService.putExtra(
                                            "com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadService);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventKey();
                            getString(R.string.Audio194601_activity_title);
                        }
                    }
                    break;

                // Plain download with no autoplay, again only for downloadable, non-live items.
                case 12:
                    // Download option selected
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    // Start our service to download the URL
                                    Intent intent = new Intent(
                                            "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev661033.app662325.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            // Get audio item
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Start playing playlist at this track
                    playTrackAt(position);

                    getEventKey();
                    getString(R.string.Audio194601_activity_title);
                    break;

                // Pause applies only when this playlist is the service's playlist and the chosen
                // row is its current track.
                case 16:
                    // Pause playback option selected
                    if (audioService != null) {
                        // Is this the active playlist at the selected track?
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Pause playback
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop playback option selected
                    if (audioService != null) {
                        // Is this the active playlist at the selected track?
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Stop playback
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Resets the stored playback progress for a row. On the service's current track it
                // also seeks to 0. On any other row the progress is reset only when the cache
                // service is bound, and clearCurrentTrack then just means "redraw".
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Is this the active playlist at the selected track?
                            boolean clearCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);

                            if (clearCurrentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                // Rewind the playing track
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                }
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                    clearCurrentTrack = true;
                                }
                            }

                            // Have adapter redraw list
                            if (clearCurrentTrack) {
                                RecyclerView.Adapter adapter =
                                        trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Removes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when not bound.
                case 19:
                    // Delete cached version option selected
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                // Start our service to delete it
                                Intent intent = new Intent(
                                        "com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev661033.app662325.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Handle it normally
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and chooses how the playlist arrives. It inflates the controls stub, wires
     * the buttons, sets up the RecyclerView and restores saved dialog and status state. When the
     * playlist manager is idle, an expandable playlist is requested with loadPlaylist; otherwise
     * it is built at once from resource arrays. When the manager is already busy, it only
     * recomputes expandability and restarts the spinner if expanding. Volume stream, ads, rotation
     * and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194601_activity_title);

        // Try to inflate the playback controls view
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so findViewById(R.id.music_controls)
            // in applyToolbarColors still finds the layout after inflation.
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null) {
                // Just hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for buttons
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; trackList is used without null checks in many
        // places below.
        trackList = (RecyclerView)findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes don't change its own size, so it skips relayout
        // of itself on updates.
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Check for saved information about track info display, etc
        boolean needToDownloadAudioInfo; // If true, need to get metadata for the pending item
        if (savedInstanceState != null) {
            // A restored "ShowingTrackInfo" also counts as needing info, so the playlist load
            // below uses a maximum age of 0.
            needToDownloadAudioInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needToDownloadAudioInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by the restart;
            // needToDownloadAudioInfo turns true so it is handled as pending.
            if (pendingItem != null) {
                needToDownloadAudioInfo = true;
            }

            // Get current track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get saved status string
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Should we be showing the progress spinner or not?
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is this playlist expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            needToDownloadAudioInfo = false;
        }

        // Did we get an audio track that we should play?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // isLoading reflects the manager's state, which outlives this activity; starting a second
        // load while one is running is avoided here.
        if (!Audio194601_PlaylistManager.isLoading(this)) {
            // Determine if playlist is expandable
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio194601_track_types, R.array.Audio194601_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // Load playlist asynchronously; don't let it expire while track info is pending
                long maxPlaylistAge = !showingTrackInfo && !needToDownloadAudioInfo
                        ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Set up the playlist now
                String filenameForCaching = "Audio194601/playlist_662325_661033_194601";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = filenameForCaching;
                expander = expander.fromResources(this, R.array.Audio194601_track_files, R.array.Audio194601_track_titles, R.array.Audio194601_track_descriptions, R.array.Audio194601_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                // The class name is used as the id here and in expandPlaylist, so a playlist built
                // either way carries the same id.
                expander.id = getClass().getName();
                // The playlist takes its shuffle and repeat modes from the stored preferences, so
                // a rebuilt list keeps the user's choice.
                playlist = expander.build();

                // Update adapter that inits list view
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the flags are recomputed; with saved state the restored values
            // above are kept.
            if (savedInstanceState == null) {
                // Determine if playlist is expandable
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio194601_track_types, R.array.Audio194601_track_files);
            }

            if (Audio194601_PlaylistManager.isExpanding(this)) {
                // Start spinning the refresh spinner
                startRefreshSpin();
            }
        }

        // Set the hardware audio control stream
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Configure ads
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine display rotation
        WindowManager manager =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track-info dialog; its inflated view is kept in trackInfoView
     * and filled on each show by onPrepareDialog. Id 3 is the indeterminate "getting track info"
     * dialog; cancelling it cancels infoTask and removes the dialog. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                {
                    // A dialog for showing info about audio
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Note that we're no longer showing this
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Note that we're no longer showing this
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }

            case 3:
                {
                    // Show a progress dialog while we fetch the track info for the selected item
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel current task
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    // Close this dialog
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
     * Inflates the list options. The share item is forced into the action bar or removed, and the
     * refresh item is kept only for expandable playlists. A spinner start that arrived before the
     * menu existed is carried out here. The return value comes from the base activity's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should we show the share option?
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Show the option in the action bar as a button
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Make sure the option is removed from the menu
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            // Kept so startRefreshSpin and stopRefreshSpin can swap the item's action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start things spinning if a refresh was started before the menu existed
            if (refreshSpinning) {
                startRefreshSpin();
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
     * Cancels any info fetch and stops the blinker so no callbacks reach the destroyed activity;
     * the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        // Stop any task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clean up
        pendingItem = null;
        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Cases that set handled return true at once; the rest, including
     * both shuffle items, still go to the superclass after any local action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The list position is saved first, so refreshPlaylistView can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh:
                // Save current track list position
                saveListPosition();

                // Expand playlist asynchronously
                expandPlaylist();

                getEventKey();
                getString(R.string.Audio194601_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one they fall through
                // to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds share text. With a track in the service it uses the now-playing text, unless
            // that is the no_track placeholder, and adds the item URI when it is shareable.
            // Otherwise it uses the label of this playlist's current item. If still empty, it
            // falls back to TitleFormatter with currentTrackIndex.
            case R.id.share:
                // Share what we're listening to
                String message = "";

                // The service is asked first, even when it plays a different playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(getString(R.string.no_track))) {
                            // Tell track title
                            message = getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null && playingItem.isUriShareable()) {
                        // Add URL
                        if (message.length() > 0) {
                            // A space separates the text from the URI only when text exists.
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Show track info from the playlist
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // If we didn't get a string, use the track name
                if (message.length() == 0) {
                    String track = TitleFormatter.format(this, currentTrackIndex);
                    String listeningToStr = getString(R.string.listening_to, track);
                    message = listeningToStr;
                }

                // Create sharing intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        if (handled) {
            result = true;
        }
        else {
            // Pass call to superclass
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                result = true;
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * The list scroll position and playlist state are saved every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each show. For dialog 2, each field has a heading, a
     * divider line and a text view, and empty fields hide all three. For dialog 3 it starts the
     * fetch for pendingItem: HtmlFetchTask for live streams whose address hasn't failed before,
     * AssetInfoTask for bundled assets, RemoteInfoTask otherwise. Dialog 3 then stays up until a
     * callback closes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog for showing audio track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Null or empty titles show the track_has_no_title text.
                        String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }

                    // Artist info
                    // -----------
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album info
                    // ----------
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year info
                    // ---------
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast info
                    // --------------
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    // -----------
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to correct location
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the description text has been
                                // laid out; scrolling before layout has no height to move through.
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
                break;

            case 3:
                {
                    // Item to get info for
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // Fetch stream metadata unless this address already failed
                            if (hasNewHtml(item.uri)) {
                                pendingItem = item;
                                HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                                    @Override
                                    public void onResult(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Only codes -3 and -1 keep the address; other codes are ignored.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = url;
                                        }
                                    }
                                };
                                HtmlFetchTask task = new HtmlFetchTask(callbacks);
                                infoTask = task;
                                task.execute(new String[] { item.uri });
                                // Returning here keeps the progress dialog open; showTrackInfo
                                // closes it when the result comes in.
                                return;
                            }
                            // A stream that already failed gets the title-only dialog at once from
                            // ShoutcastInfo.empty().
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        // Remember item so we'll know which one we're getting info for
                        pendingItem = item;
                        // Shared by the asset and remote tasks: it closes the progress dialog,
                        // copies the metadata into the trackInfo fields with no Shoutcast text and
                        // scroll at the top, then opens dialog 2.
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                // An empty Shoutcast string hides that section in dialog 2.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            // Read info from the bundled asset
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // Example: folder "Audio194601/playlist_662325_661033_194601" and
                                // uri "a.mp3" give
                                // "Audio194601/playlist_662325_661033_194601/a.mp3"; a null or
                                // empty folder leaves the uri alone. Without a playlist the fixed
                                // folder from onCreate is used.
                                String folder = playlist != null ? playlist.folder : "Audio194601/playlist_662325_661033_194601";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset can't be opened, which
                                // leads to the catch below.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                                return;
                            }
                            catch (IOException e) {
                                // On failure everything pending is cleared, and the dialog removal
                                // is posted so it runs after this preparation pass rather than
                                // during it.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        // Read info from the remote file
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    // No pending item means nothing to fetch, so the progress dialog is closed the
                    // same way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored preferences, so the menu
     * agrees with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Figure out which shuffle-mode menu item should be checked
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int ID;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    ID = R.id.shuffle_mode_off;
                }
                else {
                    ID = R.id.shuffle_mode_on;
                }

                // Check item
                item = submenu.findItem(ID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Figure out which repeat-mode menu item should be checked
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int ID;
                switch (mode) {
                      case ONE_TRACK:
                        ID = R.id.repeat_mode_single;
                        break;

                      case ALL_TRACKS:
                        ID = R.id.repeat_mode_all;
                        break;

                      // OFF and any other value check the "repeat off" item.
                      default:
                        ID = R.id.repeat_mode_off;
                        break;
                }

                // Check item
                item = submenu.findItem(ID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Receives the storage-permission answer. The row comes from pendingItemIndex, saved by
     * ensureStoragePermission, because the callback itself carries only the request code.
     * grantResults may be empty when the request is interrupted, hence the length check. The
     * pending fields are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the playlist manager's stored status decides what happens:
     * EXPANDED asks for a fresh expansion, SAVED reloads the file with a one-day maximum age, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // Check playlist manager state
            PlaylistStatus state = Audio194601_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                // Reload the saved playlist, letting it expire after a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call super implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Saves what onCreate reads back under the same keys: the pending item, last failed stream
     * address, dialog state, track-info fields, spinner flags, expandability and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save item whose track info is being fetched
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position in audio track info display
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether to start progress indicator when the menu item is available or not
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        // Remember whether this playlist is expandable or not
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls. Binding
     * is asynchronous: audioService and audioCacheService are set only later in the connection
     * callbacks, which refresh the UI and set up the playlist again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if we haven't already done so
        if (!serviceBound && !serviceBindPending) {
            // Marked before binding so a second onStart before the callback doesn't bind again.
            serviceBindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app662325.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", PLAYER_MEDIA);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag; it is skipped only once the connection callback
        // has set cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio state receiver
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, intentFilter);
            }
        }

        // Set up the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever audioService is at this point; onServiceConnected calls
        // this again once the binding is live.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds both services, unregisters the receivers and drops cached
     * views. The audioService reference itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable
                && !Audio194601_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // Stop cache task if it's still running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared together so the next onStart binds again.
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving broadcasts
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid memory leaks
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the row context menu. Each entry uses its action as the group id and the row position
     * as the item id, which is how onContextItemSelected decodes the choice. Nothing is added for
     * an invalid position or without a playlist. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position) {
        // Context menu for playlist item
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Set title for menu
                    menu.setHeaderTitle(item.title);

                    // Add show track info option
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone
                if (ringtoneMenuEnabled && hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Notification sound
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Alarm sound
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Share
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // User clicked on a view that is bound to a list item
        if (position < 0) {
            return;
        }

        // Start playing it
        playTrackAt(position);

        getEventKey();
        getString(R.string.Audio194601_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // The decision comes from the shared helper with the key "none".
        boolean keepProcessing = activityHelper.isEnabled(this, "none");
        return keepProcessing;
    }

    @Override
    protected void setContentLayout() {
        // Set the primary content view for the activity
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void loadAds() {
        // Places the banner into the same contentAdLayout used in onCreate.
        super.loadAds();

        // Configure ads
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        String title = getString(R.string.Audio194601_activity_title);
        return title;
    }

    /**
     * Reacts to the audio service's state, position, now-playing text and error broadcasts.
     * Everything is ignored unless the service's playlist is this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if this playlist is not the active one
            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                // Set playback state
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        // Reset track position
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinker
                        stopTitleBlink();

                        // Clear the title unless it already says there is no track
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused blinks the current time to show that playback is on hold.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        startTitleBlink();
                        break;

                    // Preparing shows the pause button and the new track's text before any audio
                    // plays, with the position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything from the service, which also restarts the
                    // once-a-second progress updates.
                    case Playing:
                        // Update with current playing info
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinker
                        stopTitleBlink();
                        break;
                }

                // Trigger list redraw
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar position and current position text
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the "now playing" text
                String text = intent.getStringExtra(
                        "com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text is blanked when the
                // service is stopped and the title shows something other than the placeholder.
                if (text != null && text.length() != 0) {
                    // Don't show the text if playback has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Show error info
                String msg = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a missing message leaves it unchanged.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current playlist, restore the stored modes, sync the service and refresh the list and icons.
     * LOADED also saves the list and refreshes the playback controls. EXPANDED always stops the
     * spinner, even when the manager had no playlist. NOT_LOADED falls back to expanding, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service using this playlist (or none)?
                boolean playlistInUse =
                    audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Remember current modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // See what the playlist manager has
                Playlist newPlaylist = Audio194601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Switch to the new playlist
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh UI to show the new playlist
                    refreshPlaylistView();

                    // Update shuffle and repeat icon states
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save new version of playlist
                    savePlaylistState();

                    if (playlistInUse) {
                        // Update audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Blink the current time if this playlist is paused
                    if ((audioService != null)
                            && isThisPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load playlist, so expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service using this playlist (or none)?
                boolean playlistInUse =
                    audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Remember current modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // See what the playlist manager has
                Playlist newPlaylist = Audio194601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Switch to the new playlist
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh UI to show newly-expanded playlist
                    refreshPlaylistView();

                    // Update shuffle and repeat icon states
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistInUse) {
                        // Update audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh progress spinner
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get current status
                String status = intent.getStringExtra(
                    "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Loading and saving errors need no UI change here.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Refreshing the playlist failed
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * action changes anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache entries of the playlist's items in line with the cache
     * files and the player state, then redraws the list if anything changed. The activity field
     * must be set before execute, since doInBackground reads the playlist and services through it.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio194601 activity;

        // Brings the cache state of the playlist items up to date
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            CacheItem cacheItem = null;

            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false and no redraw happens.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                int count;
                int lp;

                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playing and queued states are reconciled too; the
                // else branch below only reconciles pinned and downloaded entries.
                if (activity.audioService != null) {
                    // Is the service playing this playlist?
                    boolean updateCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (updateCurrentItem) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist playing, isCurrent is only ever used together with
                        // updateCurrentItem, which is false here, so the placeholder item only
                        // fills the comparison.
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();

                    // Iterate over items
                    for (lp = 0; (lp < count) && !this.isCancelled(); lp++) {
                        // Get item
                        AudioItem item = activity.playlist.getItem(lp);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(uri)) {
                            // Get cache item for URI
                            cacheItem = activity.audioCacheService.getItem(uri);

                            // Is it a temp file or stored file?
                            if (cacheItem.pinned) {
                                if (!(useCache && activity.isCachedFileValid(cacheItem.fileName))) {
                                    // Not valid - drop it
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                    // Good as is
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Handle playing track and queued track
                            CacheItem.CacheState state = cacheItem.state;
                            boolean isQueued = (state == CacheItem.CacheState.QUEUED);
                            boolean isPlaying = (state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING);
                            // With auto-download on, a queued item's download is started again,
                            // but only when the item is downloadable and not a live stream.
                            if (autoDownload && isQueued) {
                                // Restart queued download
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (isPlaying) {
                                // Clear playing flags of items that are not playing
                                if (!updateCurrentItem || !isCurrent) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update state of the current track
                        if (updateCurrentItem && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // Streaming
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    // Playing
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
                    // For each item in playlist, apply cache rules to cache items
                    count = activity.playlist.size();

                    // Iterate over items
                    for (lp = 0; (lp < count) && !this.isCancelled(); lp++) {
                        // Get item
                        AudioItem item = activity.playlist.getItem(lp);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isReady(uri)) {
                            // Get cache item for URI
                            cacheItem = activity.audioCacheService.getItem(uri);

                            // Is it a temp file or stored file?
                            if (cacheItem.pinned) {
                                if (useCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                    // Good as is
                                    continue;
                                }
                                activity.audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.isCachedFileValid(cacheItem.fileName)) {
                                    // Good as is
                                    activity.audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read the flag from the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraw the list if anything changed
            if (!this.isCancelled() && ((Boolean)result).booleanValue()
                    && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * On connect, audioService is taken from the binder's service reference and the controls are
     * redrawn, with blinking if this playlist is paused. The playlists are then reconciled: a
     * service with no or an empty playlist gets this one without auto-play, and a service holding
     * the same playlist lends its copy so activity, adapter and service share one object. Pending
     * auto-play runs after that, and the shuffle and repeat icons are restored from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isThisPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Paused - blink the current time
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set our playlist as service's active playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Use the service's copy if it is the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object keeps its current index and playback state
                        // visible in the list.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-start playing if that's what's supposed to happen
                if (autoPlayTrack >= 0) {
                    // Start playing specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Restore shuffle icon
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            updateShuffleIcon(mode);

            // Restore repeat icon
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service gets this screen's item-cache file and preloads its download
     * file.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(ITEM_CACHE_FILENAME);
            audioCacheService.preload(DOWNLOAD_FILE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text from the service's position, then reposts itself after 1000
     * ms for as long as the service is playing. The chain ends when playback stops, or when
     * seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update position
            if ((audioService == null) || (seekBar == null)) {
                // Not initialized yet
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String positionStr = TimeFormatter.format(position);
                setCurrentTimeText(positionStr);
            }
            else {
                // Media player may be paused or stopped
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reschedule yourself if appropriate
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Also makes the time visible again, so blinking never leaves it hidden; nothing is stopped
     * until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the repeat icon's image per mode: the single-track image for ONE_TRACK and the plain
     * image otherwise, in the active color for ONE_TRACK and ALL_TRACKS and the inactive color for
     * OFF. The colorPrimary filter set for ALL_TRACKS is replaced by the SRC_IN filter applied
     * after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    // Reset image
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever image the button has and only uses the active color; SEQUENTIAL
     * restores the shuffle image in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    // Reset image
                    icon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the playlist manager a bare playlist carrying folder, source, modes and id, plus the
     * resource ids of the track arrays, and asks it to expand and then save. The playlist field
     * itself is not changed; the result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which also stops the spinner started here.
     */
    private void expandPlaylist() {
        // Expand playlist asynchronously
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio194601_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio194601.this);

        String filenameForCaching = "Audio194601/playlist_662325_661033_194601";
        expander.folder = filenameForCaching;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        // The local variable hides the field; only the manager receives this object.
        Playlist playlist = expander.build();

        // Give the playlist manager the playlist to expand
        Audio194601_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass info to the service so that it will know how to expand the playlist
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194601_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194601_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194601_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194601_track_types);

        // Tell service filename
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", AUDIO_SAVE_FILENAME);

        // Tell service to save the playlist after it is expanded
        expandPlaylistIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Start the refresh menu option spinning
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and passes the current playlist on later calls. It
     * scrolls to the saved "listIndex" and then carries out pending auto-play once the service is
     * bound.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        // Create the adapter or give it the current playlist
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio194601));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Written by saveListPosition; 0 when nothing was saved, which shows the top of the
            // list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Start pending auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist. For example, when the service is paused on this
                // same playlist, nothing starts, but autoPlayTrack is still reset.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Returns before the reset below because nothing is pending.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Gives the service the new playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without the service or a new list nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list doesn't match but is the same playlist, the service's
                // current track is looked up in the new list. When it isn't the same playlist, the
                // method returns without handing the list over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the item is searched in the new list,
                    // first as an item and then by URI; for example a playing track now at a
                    // different position is found by indexOf.
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentlyPlayingItem = audioService.getCurrentItem();

                        if (currentlyPlayingItem != null) {
                            // First look by item, then by URI
                            newTrackIndex = newPlaylist.indexOf(currentlyPlayingItem);

                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentlyPlayingItem.uri);
                            }
                        }
                        else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copy playback state from the service
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Makes a row the current track and asks the service to play it. The item is looked up through
     * the adapter; without an item or a service, only the playlist's index moves. If the service
     * isn't bound yet, the same play intent is used to bind, and onServiceConnected redraws the
     * controls later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set our playlist as service's active playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playback
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi show the new track's
            // now-playing text instead of the old title.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to audio service if we haven't already done so
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Lazily finds the current-time view and caches it; the blinker and stopTitleBlink only act
     * once this lookup has happened.
     */
    private void setCurrentTimeText(String label) {
        // Make sure we have the text view
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        // Set text
        TextView textView = currentTimeView;
        if (textView != null) {
            textView.setText(label);
        }
    }

    private void setTotalTimeText(String label) {
        // Make sure we have the text view
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        // Set text
        TextView textView = totalTimeView;
        if (textView != null) {
            textView.setText(label);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ID;

        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_ALARM:
                ID = R.string.alarm_sound;
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                ID = R.string.notification_sound;
                break;

            case android.media.RingtoneManager.TYPE_RINGTONE:
                ID = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ID);
    }

    // Returns true if the device has a phone radio, or if this can't be determined.
    private boolean hasPhoneRadio() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager!=null) {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    // Returns true if the app is able to change system settings.
    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists only from API 23, so older devices skip the call and
        // report true.
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Decides whether a stream's metadata may be fetched: false for a null address or for the
     * address stored in lastBadHtml after a failure.
     */
    private boolean hasNewHtml(String webAddress) {
        boolean result;
        if (webAddress != null && !webAddress.equals(lastBadHtml)) {
            result = true;
        }
        else {
            // We already tried and failed with this one
            result = false;
        }
        return result;
    }

    // Returns true if the named cache file exists
    private boolean isCachedFileValid(String fileName) {
        // A null or empty name counts as invalid; otherwise the service's path for the name must
        // exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Last step of the ringtone flow, reached once permissions are in place. External storage must
     * be mounted, the playlist must exist and the position must be valid. Live streams can't be
     * used, and a plain ringtone also needs a phone radio. Passing items go to SetRingtoneService
     * with the playlist folder and the type; every failing case shows a toast naming the problem.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean storageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage exists
            storageMounted = true;
        }
        else {
            storageMounted = false;
        }

        if (storageMounted) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Cannot set a live stream as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // A ringtone needs a phone radio
                    if (!hasPhoneRadio() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service that will set the ringtone
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    // Show error
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Show error
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Show error
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills dialog 2 for a live stream. The task and pending item are cleared at once, and the
     * display work is posted to the main-thread handler, since the fetch result need not arrive on
     * the UI thread. Artist, album and year are blanked, so those sections are hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Set track info for display in dialog, and show it to the user
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem finalTrack = item;
            final ShoutcastInfo info = shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close please wait window
                    removeDialog(3);

                    // Create title and details string
                    String titleStr;
                    String shoutcastInfoStr;

                    // Do we have ShoutcastInfo?
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Artist/Track
                        if (info.getSongTitle().length() > 0) {
                            // For example, station title "Radio" and song "Song" give "Radio", two
                            // line separators, then "Song"; without a song title the station title
                            // stands alone.
                            titleStr = finalTrack.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            titleStr = finalTrack.title;
                        }

                        // A nonzero streamStatus shows the online text; each line after it inserts
                        // the listener counts and bitrate into its format string.
                        shoutcastInfoStr = ((info.streamStatus != 0) ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                // Current listeners
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                // Peak listeners
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                // Max listeners
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                // Bitrate
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Show track title only
                        titleStr = finalTrack.title;
                        shoutcastInfoStr = "";
                    }

                    // Set data to show
                    trackInfoTitle = titleStr;
                    trackInfoShoutcast = shoutcastInfoStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;
                    trackInfoScrollY = 0; // Start new ones out at the top of the text area

                    // Show the audio info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(finalTrack.uri);
                }
            });
        }
    }

    /**
     * OK/Cancel dialog where both buttons share one listener, which tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Builds the share label "Title (album, artist, year)" using only the non-empty fields. Each
     * field sets a bit, and the switch picks the matching format: for example album "A" and artist
     * "B" give bits 0x03 and "Title (A, B)". A shareable URI is appended after a space. Without a
     * title the URI alone is used, and the result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        final int SHOW_ALBUM = 0x01;
        final int SHOW_ARTIST = 0x02;
        final int SHOW_YEAR = 0x04;
        final int SHOW_ALL = SHOW_ALBUM | SHOW_ARTIST | SHOW_YEAR;
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // See if we have any year, album, and/or artist metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                int bits = 0;
                bits |= (album != null && album.length() > 0) ? SHOW_ALBUM : 0;
                bits |= (artist != null && artist.length() > 0) ? SHOW_ARTIST : 0;
                bits |= (year != null && year.length() > 0) ? SHOW_YEAR : 0;

                if ((bits & SHOW_ALL) != 0) {
                    // Make a string like "Title (album, artist, year)"
                    switch (bits & SHOW_ALL) {
                        case SHOW_ALBUM:
                            title += " (" + album + ")";
                            break;

                        case SHOW_ALBUM | SHOW_ARTIST:
                            title += " (" + album + ", " + artist + ")";
                            break;

                        case SHOW_ALBUM | SHOW_ARTIST | SHOW_YEAR:
                            title += " (" + album + ", " + artist + ", " + year + ")";
                            break;

                        case SHOW_ALBUM | SHOW_YEAR:
                            title += " (" + album + ", " + year + ")";
                            break;

                        case SHOW_ARTIST:
                            title += " (" + artist + ")";
                            break;

                        case SHOW_ARTIST | SHOW_YEAR:
                            title += " (" + artist + ", " + year + ")";
                            break;

                        case SHOW_YEAR:
                            title += " (" + year + ")";
                            break;

                        default:
                            break;
                    }

                }

                // Add the URL for web link items
                if (item.isUriShareable() && title != null) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title +=  item.uri;
                }

                result = title;
            }
            else {
                // If we didn't get a title, just use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected void applyToolbarColors(int newAccentColor, int newTextColor) {
        if (newAccentColor != -1) {
            accentColor = newAccentColor;

            // Fill in the music controls bar
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }

        applyThemeColors(newTextColor);
    }

    /**
     * Computes the active color, from the toolbar theme's text color when -1 is passed and
     * otherwise from the argument, and derives the inactive color from the theme's secondary text
     * color, with the active color passed as its fallback. It then tints the controls. Shuffle and
     * repeat start out inactive here; their icon updaters recolor them by mode.
     */
    private void applyThemeColors(int newTextColor) {
        if (newTextColor == -1) {
            // Use text color from toolbar style
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // An id of 0 means the theme has no toolbar_theme attribute, and activeColor keeps its
            // previous value.
            if (themeResource != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                activeColor = color;
            }
        }
        else {
            activeColor = newTextColor;
        }

        // Inactive color is the active color unless the toolbar theme gives another
        inactiveColor = activeColor;

        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource),
                        activeColor);
        }

        int targetColor;

        // Play button
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            targetColor = activeColor;
            button.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            targetColor = activeColor;
            button.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            targetColor = activeColor;
            textView.setTextColor(targetColor);
        }

        // Current track time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            targetColor = activeColor;
            textView.setTextColor(targetColor);
        }

        // Previous track button
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            targetColor = activeColor;
            button.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        // Next track button
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            targetColor = activeColor;
            button.setColorFilter(targetColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor = inactiveColor;
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int repeatColor = inactiveColor;
            button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        // Track duration
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Reads "REPEAT_MODE" from the activity's preference file, with OFF as the default. A stored
     * name that isn't a RepeatMode constant makes valueOf throw. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Try to retrieve stored repeat mode
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    // Get it from the service
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    // Default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Try to retrieve stored playlist mode
            mode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    // Get it from the service
                    mode = audioService.getShuffleMode();
                }
                else {
                    // Default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", with -1 meaning no rows stored as 0, plus
     * the playlist's playback state and current index. It uses getPreferences(0), which is a
     * different file from the one getPrefs opens for the modes.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int listIndex =
                    listLayoutManager.findFirstCompletelyVisibleItemPosition(); // Get index top visible row
            if (listIndex == -1) {
                // No items to show
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file shared by the shuffle and repeat mode keys.
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The manager receives the list through its static setter before the SAVE intent is sent, so
     * the list is in place when the service handles the request.
     */
    private void savePlaylistState() {
        // Create intent to save the playlist
        Intent intent = new Intent(
                "com.mivorio.dev661033.app662325.Audio194601.PlaylistManager.action.SAVE",
                        null, this, Audio194601_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", AUDIO_SAVE_FILENAME);

        // Give the playlist manager the list to save
        Audio194601_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; most controls and receivers use it to decide whether the service's events belong to
     * this screen.
     */
    private boolean isThisPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again on each call because
     * onStop clears it. When the service isn't bound or holds another playlist, everything is
     * reset to an idle state. Otherwise the bar gets the track's duration and position, the
     * once-a-second updater starts while playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isThisPlaylistPlaying()) {
                // Reset display to inactive if the service is not bound or not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Keep old title unless there is none
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Display the current position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionStr = TimeFormatter.format(position);
                        setCurrentTimeText(positionStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (position != -1) {
                        String positionStr = TimeFormatter.format(position);
                        setTotalTimeText(positionStr);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Keep updating progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Allow user to move to a new track position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean byUser) {
                        // Only user drags act. They seek only when this playlist is the active
                        // one, but the time label follows the drag either way.
                        if (byUser && (audioService != null)) {
                            if (isThisPlaylistPlaying()) {
                                // Move to new track position
                                audioService.seekTo(progress);
                            }

                            // Show current position of track
                            String positionStr = TimeFormatter.format(progress);
                            setCurrentTimeText(positionStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when this playlist is the one playing; otherwise play is
        // shown even while the service plays another list. Exactly one of the two is visible.
        playing &= isThisPlaylistPlaying();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text is saved in onSaveInstanceState and
        // compared against no_track later.
        statusText = title;

        // Make sure we have the TextView that displays the track title
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        // Set text
        TextView textView = trackTitleView;
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when SHUFFLE, and on the service's playlist
     * too. Then it updates the icon, stores the mode as "PLAYLIST_MODE" and shows the message when
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set in our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Set it in the service's playlist, too
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it already has our order
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Remember that we've set it this way until user changes it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show message if we've got one
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and this playlist, updates the icon and stores it as
     * "REPEAT_MODE", so getSavedRepeatMode and later playlists pick it up.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Set icon image
        updateRepeatIcon(mode);

        // Remember that we've set it this way until user changes it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show message if we've got one
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // Reuse a single toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes the spinner layout; otherwise the
     * request is remembered in refreshSpinning and carried out when onCreateOptionsMenu runs.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            // Start the spinner once the menu gets created
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner action view and also cancels a deferred start, so a menu created later
     * doesn't begin spinning.
     */
    private void stopRefreshSpin() {
        // Stop the refresh progress spinner
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }
}
