/*
 * Shows a playlist of audio tracks in a RecyclerView with a playback control bar, and drives
 * playback by sending action intents to a bound AudioService. The playlist comes from
 * Audio194624_PlaylistManager through load, expand and save intents, and the results come back as
 * local broadcasts to PlaylistManagerReceiver, which syncs the list into the service and refreshes
 * the adapter. onStart binds AudioService and AudioCacheService and registers three local
 * receivers; onStop undoes each of these, and the bound flags and receiver fields record which of
 * them are live. Per-track context-menu actions go through onContextItemSelected, where setting a
 * ringtone first needs the write-settings permission, then the storage permission, before
 * SetRingtoneService is started. Track details are fetched in the background into the trackInfo
 * fields and shown through managed dialog 3 (progress) and dialog 2 (result).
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implementing the adapter's ContextMenuListener and ItemClickListener lets refreshList pass this
 * activity to the PlaylistAdapter as the callback target for both row taps and long-press menus,
 * while View.OnClickListener covers the control-bar buttons wired in onCreate.
 */
public class Audio194624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of the activity; shouldShowAds asks it
     * whether the feature keyed "none" is enabled.
     */
    private static MivorioActivity.ActivityHelper featureChecker = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last background color passed to applyToolbarColors; a value of -1 from the caller
     * leaves it and the control bar unchanged.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last written by setTrackTitle, even when the title view is missing, so it
     * survives recreation through onSaveInstanceState and lets the receiver and refreshPlayerUi
     * tell a real title apart from the no_track placeholder.
     */
    private String statusText;
    /**
     * Set only when clientConnection connects and cleared only in onDestroy; nearly every handler
     * checks it for null and quietly does nothing until binding has finished.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null the context-menu download and delete actions fall
     * back to starting AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart and onStop use it to register and unregister
     * the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds only once and onStop unbinds only
     * what was bound.
     */
    private boolean cacheBound;

    /**
     * True when the track resources need the playlist manager to load or expand them; onStop then
     * saves the playlist and onRestart reloads or re-expands it, while a false value means
     * onCreate built the playlist directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is waiting, refreshList and onServiceConnected start track 0;
     * both clear it once they act, and onCreate starts it at false.
     */
    private boolean refreshPending;

    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * every onPause.
     */
    private boolean retainedInstance;

    /**
     * Created in onCreate from R.id.recycler; refreshList installs the adapter on the first call
     * and afterwards only swaps its playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The play and pause buttons are looked up once and cached; updatePlayPauseButtons repeats the
     * lookup while a field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is only passed to TitleFormatter.format as the fallback share text when no
     * better description could be built.
     */
    int currentIndex = -1;
    /**
     * Hold the ringtone, notification or alarm action (1, 2 or 3) and the track while a permission
     * dialog or the system settings screen is open; -1 in either field means nothing is pending.
     * The action number doubles as the request code for requestPermissions, matching the cases in
     * onRequestPermissionsResult, and each exit path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reused by showToast so that quick successive mode toggles replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme, which onCreate calls before the icons are
     * tinted.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindPending stops onStart from issuing a second bindService while one started by playTrack
     * or an earlier onStart is still in flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when
     * onCreateItemMenu builds the menu and when onContextItemSelected handles a choice. Nothing in
     * this class changes them, so with their initial values only the share entry appears, and the
     * other three branches do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each tick of blinkTimer to alternate the visibility of the current-time label
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so background track-info
     * callbacks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * refreshList or onServiceConnected first runs with both a playlist and a bound service
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps the request codes 1, 2 and 3 (the same numbers as the context-menu groups) to the type
     * constants 1, 2 and 4 that setRingtone and getTypeLabel expect; for example code 3, the
     * alarm, becomes type 4. setRingtone runs only when the first result is a grant, any other
     * code goes to the superclass, and the pending fields are cleared in every case, including a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type = -1;

        switch (requestCode) {
            case 1: {
                type = 1;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, type);
                }

                break;
            }
            case 2: {
                type = 2;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, type);
                }

                break;
            }
            case 3: {
                type = 4;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, type);
                }

                break;
            }
            default: {
                // Let superclasses have a say
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The reset comes after the switch, so setRingtone has already read pendingTrackIndex
        // before it becomes -1.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Passing -1 derives the accent from the text color of the toolbar theme attribute; if that
     * attribute is missing, the previous accent is kept. The inactive color starts equal to the
     * accent and, when a theme is found, becomes the theme's secondary text color computed from
     * the accent. The transport buttons, title and time labels get the accent, while shuffle and
     * repeat always get the inactive color here, so a later updateShuffleIcon or updateRepeatIcon
     * call is what shows an active mode.
     */
    private void applyColorTheme(int color) {
        int accentColor = color;

        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        inactiveColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Override hook from the base activity: a background of -1 keeps the current bar color, and
     * the accent is passed on to applyColorTheme, where -1 likewise means "take it from the
     * theme".
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playbackLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackLayout != null) {
                playbackLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    /**
     * Converts the ringtone type constants to a display label: 1 gives the ringtone label, 2 the
     * notification-sound label and 4 the alarm-sound label. Any other value throws, and the only
     * callers pass types produced by the mappings in onRequestPermissionsResult and
     * requestStoragePermission.
     */
    private String getTypeLabel(int type) {
        int labelId;

        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for type 1 only, that the device has telephony;
     * each failure ends in a long toast. On success it starts SetRingtoneService with the item,
     * the playlist folder and the type, and the service reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int type) {
        String mountState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(mountState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio194624.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs phone capability; notification and alarm
                        // sounds may be set on a device without telephony.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(Audio194624.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio194624.this, SetRingtoneService.class);

                            // The whole AudioItem travels as an extra; it must be Parcelable for
                            // this call and for putParcelable in onSaveInstanceState to compile.
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio194624.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio194624.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio194624.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the choice built by onCreateItemMenu and also handles other groups (6 and 11 to 19).
     * Once a known group is matched it returns true even when a flag or a null check made the
     * action do nothing; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateItemMenu.
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // The ringtone, notification and alarm groups share one path: if the app may
                    // already write system settings it goes straight to the storage-permission
                    // step; otherwise it first asks for the settings permission, and
                    // onActivityResult resumes with the storage step. The number passed (1, 2 or
                    // 3) is later mapped to type 1, 2 or 4.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }

                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }

                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                }
                case 4: {
                    // Builds a plain-text ACTION_SEND intent from describeTrack; the activity is
                    // started only when an item was found, and a missing playlist or item shows an
                    // error toast instead.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String title = describeTrack(item);

                                if (title.length() == 0) {
                                    // Fallback text when the description came back empty,
                                    // formatted by TitleFormatter from currentIndex.
                                    title = getString(R.string.listening_to, TitleFormatter.format(Audio194624.this, currentIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio194624.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio194624.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Stores the item in pendingTrackItem before calling showDialog(3), because
                // onPrepareDialog for dialog 3 reads that field to start the matching fetch task;
                // with the field null, the progress dialog just removes itself.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();

                            pendingTrackItem = item;

                            showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    eventName();
                    getString(R.string.Audio194624_activity_title);

                    break;
                }
                // Pauses only when the activity's playlist is the one loaded in the service and
                // the chosen row is its current index; startIndex is reset and autoplay disabled
                // before the service's own pause action is sent.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio194624.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                // Same guard as the pause branch, but sends the service's stop action.
                case 17: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio194624.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewinds the chosen track. If it is the current track of the service's playlist,
                // the player seeks to 0 and its cached progress is zeroed; otherwise only the
                // cached progress is zeroed, and only when the cache service is bound. The adapter
                // redraws only when one of these changes happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Downloads a non-live, downloadable track and plays it afterwards. It builds a
                // PLAY intent for AudioService carrying the track index, player type 0, the
                // playlist id, the manager's action prefix, the title when non-empty, and a
                // PendingIntent that reloads the playlist file, then wraps it in a PendingIntent
                // for the cache service to fire once the download completes.
                case 11: { // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            final String uri = item.uri;
                            // Each PendingIntent gets a request code from IdGenerator.next();
                            // PendingIntents with the same component, action and request code
                            // would match and replace one another, so distinct codes keep this one
                            // and the reload intent apart.
                            int requestCode = IdGenerator.next();
                            String title = item.title;

                            Playlist playlistCopy = playlist;

                            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, Audio194624.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                            if (playlistCopy != null) {
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194624_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio194624_PlaylistManager.createLoadIntent(Audio194624.this, "Audio194624_playlist.json");
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio194624.this, IdGenerator.next(), loadPlaylistIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(Audio194624.this, requestCode, intent, 0);

                            // With the cache service bound, the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the URI, the autoplay flag and the same PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", uri);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                eventName();
                                getString(R.string.Audio194624_activity_title);
                            } else {
                                Toast.makeText(Audio194624.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                // Downloads without autoplay, directly when the cache service is bound or through
                // a DOWNLOAD intent with AUTOPLAY set to false.
                case 12: { // Download without autoplay
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Cancelling works only through the bound cache service; when it is not bound,
                // this choice has no effect.
                case 13: { // Remove
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }

                    break;
                }
                // Deletes the cached file for the track, directly or through a DELETE intent to
                // AudioCacheService when the service is not bound.
                case 19: { // Delete file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop need the bound service; prev
     * and next fall back to moving the local cursor when this playlist is not the one in the
     * service; shuffle and repeat work from the saved preferences.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        Intent intent;

                        // Play hands the activity's playlist to the service and asks for its
                        // current index, or index 0 when there is no playlist, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, Audio194624.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        eventName();
                        getString(R.string.Audio194624_activity_title);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio194624.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio194624.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist it moves to the previous track itself;
                    // otherwise only the local current index moves back and the adapter redraws to
                    // show it.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio194624.this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio194624.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as prev: the service's next action, or Playlist.advance with
                    // reason MANUAL on the local list.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio194624.this, audioService.getClass());

                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio194624.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the saved preference rather than the playlist, so it stays
                    // consistent with the icon that updateShuffleIcon drew from the same
                    // preference.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    String title;
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
                    // mode through showToast.
                    switch (repeatMode) {
                        case OFF: {
                            title = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, title);

                            break;
                        }
                        case ONE_TRACK: {
                            title = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, title);

                            break;
                        }
                        case ALL_TRACKS: {
                            title = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, title);

                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Shows the pause button only when the caller reports playing and the service holds this
     * playlist; in every other case the play button is shown, so exactly one of the two is visible
     * whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = false;

        if (isPlaying && isPlaylistPlaying()) {
            isActive = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file with the given maximum age;
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 24
     * * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 from onCreate when a track-info dialog has
     * to be rebuilt.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.LOAD", null, Audio194624.this, Audio194624_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194624_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio194624_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194624_activity_title);
    }

    /**
     * Asks the shared helper whether ads are enabled for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return featureChecker.isEnabled(Audio194624.this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // After the base class has loaded ads, the banner is placed into contentAdLayout.
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * From API 23 the app must hold the user-granted WRITE_SETTINGS access, checked through
     * Settings.System.canWrite; on earlier versions that permission is granted at install, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears trackInfoTask and pendingTrackItem at once, so a later preparation of dialog 3 does
     * not start another fetch. It then, on the uiHandler thread, removes the progress dialog,
     * fills the trackInfo fields and shows dialog 2. Artist, album and year are blanked, so
     * onPrepareDialog hides those rows for streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String endOfLine = System.getProperty("line.separator");
                    String shoutcastText = "";

                    // Compares by reference with the value ShoutcastInfo.empty() returns; for a
                    // track with real metadata the song title is added after two line separators,
                    // for example "Station" becomes "Station", a blank line, then "Song".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + endOfLine + endOfLine + shoutcastInfo.getSongTitle();
                        }

                        // The stream text is five lines: online or offline (any non-zero
                        // streamStatus counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastText = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                endOfLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                endOfLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                endOfLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                endOfLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes the new dialog open at the top; onPrepareDialog
                    // posts a scrollTo with this value.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Every entry uses the action as its group id and the track index as its item id, which is how
     * onContextItemSelected recovers both. With no playlist or an invalid index the menu stays
     * empty. The track-info entry needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter, not the intent, so it must
     * be set before startService; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.SAVE", null, Audio194624.this, Audio194624_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194624_playlist.json");
        Audio194624_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Gives the manager an empty playlist carrying the folder, an AUTOMATIC source, the saved
     * shuffle and repeat modes and the class name as its id. The manager fills it from the four
     * resource arrays and saves it afterwards (SAVE_AFTER_EXPANDING). The refresh spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.action.EXPAND", null, Audio194624.this.getApplicationContext(), Audio194624_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder;

        playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Audio194624/playlist_662325_661033_194624";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = Audio194624.this.getClass().getName();

        Audio194624_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194624_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194624_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194624_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194624_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194624_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new and its stream metadata is fetched.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));

        return isNew;
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts, then appends the URI after a
     * space when the item reports it as shareable. For example, title "Song", no artist, album
     * "LP" and year "1999" give "Song (LP, 1999)". Without a title only the URI is used, and a
     * null item yields an empty description; the result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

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
                    description = title + " (";

                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                } else {
                    description = title;
                }

                if (item.isUriShareable()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, then either shows a rationale dialog, requests
     * WRITE_EXTERNAL_STORAGE with the action as request code, or, when the permission is already
     * held, calls setRingtone at once. In that last case actions 1, 2 and 3 map to types 1, 2 and
     * 4, and the pending fields are cleared.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingPermissionType as the request code, which
                                // equals the type argument unless another request has replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(Audio194624.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                                break;
                            }
                            default: // Includes NEGATIVE
                            {
                                // Declining or dismissing drops the pending action, so a later
                                // result cannot act on a stale track.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, 4);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks the flow up from there using the stored pending
     * fields.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    default: // Includes NEGATIVE
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * For request code 50 the settings permission is checked again: if granted, the saved action
     * continues to the storage-permission step; if not, it is dropped. The superclass sees every
     * result, including 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The time and title setters look their view up lazily and cache it; onStop clears the cached
     * title view so the next refreshPlayerUi rewrites the title.
     */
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

    private void setTrackTitle(String titleString) {
        // statusText is updated before the view check, so the text is kept even when the view is
        // not yet available.
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Play track
     *
     * @param trackIndex
     */
    private void playTrack(int trackIndex) {
        // The local current index moves first, so the list shows the selection even when no
        // service is bound and nothing starts playing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; without an adapter or with an
        // index it cannot resolve, nothing is sent.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio194624.this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // Clearing the cached title view makes refreshPlayerUi treat the title as missing
                // and write the service's now-playing text.
                trackTitleView = null;

                // Not yet bound: binds with the same play intent and sets bindPending;
                // onServiceConnected then refreshes the UI. Already bound: refreshes at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, clientConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Installs the adapter on the first call and afterwards only swaps its playlist, restores the
     * scroll row saved by savePosition, then decides about auto-play. A pending autoPlayTrack
     * plays when the service is stopped, or paused on a different playlist, and is consumed either
     * way. Otherwise, refreshPending does the same with track 0. With neither set, the method
     * returns without touching refreshPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio194624.this, Audio194624.this, Audio194624.this, playlist, R.layout.audio_list_row_audio194624));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own preference file, separate from the named file
        // getPrefs uses for the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (refreshPending) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isSameList) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, read by the getSaved methods
     * and written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or OFF when nothing is stored; valueOf throws if the stored name is
     * not a RepeatMode constant. The fallbacks to the playlist or the service apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when RecyclerView.NO_POSITION reports none, plus the
     * playback state name and current track when a playlist exists; commit writes synchronously
     * before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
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
    }

    /**
     * True whenever the service currently holds this playlist according to isSameAs, whether it is
     * playing, paused or stopped; the UI uses it to decide whether service broadcasts and controls
     * apply to this list.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Reconciles cache entries with the playlist and playback state off the main thread; the
     * activity field must be set before execute. For each ready entry, a pinned entry loses its
     * pin when caching is off or its file is missing, and an unpinned DOWNLOADED entry is pinned
     * when its file exists or reset to NONE when it does not. With the audio service bound it also
     * starts queued downloads, stops stale PLAYING or STREAMING marks and marks the current track.
     * It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio194624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean modified = false;
            CacheItem cacheItem = null;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, the comparison target is
                    // AudioItem.empty(), and the later check also needs isSamePlaylist, so no row
                    // here is marked as playing.
                    AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Checked on each item, so cancel(true) from onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isReady(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // The file-existence test resolves the cache file name through
                                // getFilePath; an empty or null name counts the same as a missing
                                // file.
                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is a downloadable, non-live track.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading a queued remote track
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is turned into STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING according to the
                            // service, or PAUSED; a stopped service leaves its mark alone.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and DOWNLOADED reconciliation
                    // runs; no playback marks are touched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isReady(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed Boolean from doInBackground; the adapter redraws only for
            // true and only when the task was not cancelled.
            if (!isCancelled() && result.equals(true) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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
     * Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a
     * missing manager is treated as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * When the service already holds a list that does not match the activity's but is the same
     * playlist by isSameAs, this works out the current track. It keeps the service list's index if
     * that index points at the service's current item; otherwise it searches the local list first
     * by item, then by URI. The index is applied only when valid, and the playback state is copied
     * over. A different playlist makes it return early; otherwise the local list is handed to the
     * service.
     */
    private void syncServicePlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field, so localPlaylist and playlist are the same
                // object in this comparison.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(localPlaylist)) {
                        return;
                    }

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            currentTrackIndex = localPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = localPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (localPlaylist.isValidIndex(currentTrackIndex)) {
                        localPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                localPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(localPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void handlePlaylistLoaded() {
        // Computed before playlist is replaced, so it describes the previous list: true when the
        // service has no playlist or holds one that isSameAs the old one.
        boolean differentInstance = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist loadedPlaylist = Audio194624_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
            // The loaded list takes the saved repeat and shuffle modes, so preferences win over
            // whatever the file held.
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);
            refreshList();

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
            // Saving right after loading rewrites the file with the modes just applied.
            savePlaylist();

            if (differentInstance) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }

            refreshPlayerUi();

            // If this playlist is paused in the service, the time label starts blinking again.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
        }
    }

    /**
     * Same steps as handlePlaylistLoaded without the save, which the manager already did because
     * of SAVE_AFTER_EXPANDING, and without a player refresh; the refresh spinner is hidden even
     * when no playlist came back.
     */
    private void handlePlaylistExpanded() {
        boolean differentInstance = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist loadedPlaylist = Audio194624_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);
            refreshList();

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

            if (differentInstance) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }

        hideRefreshAction();
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preference file; the toast
     * appears only for a non-empty message, and the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
     * repeat-one icon in the accent color, and ALL_TRACKS shows the plain icon in the accent
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its current drawable; the other modes reset the
     * drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's list gets the mode too and
     * is reshuffled only when there is no local list or hasSameOrder reports a different order, so
     * a list already in the same order as the local one is left as is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The single toast is created with empty text once and then has its text replaced, so rapid
     * calls update one toast instead of stacking several.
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
     * Routes playlist-manager results: LOADED applies the stored list, NOT_LOADED rebuilds it from
     * resources through expandPlaylist, EXPANDED applies the rebuilt list, and an ERROR with
     * status ERROR_EXPANDING hides the refresh spinner. valueOf throws if the STATUS extra is not
     * a PlaylistStatus name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                handlePlaylistLoaded();
            } else if ("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                handlePlaylistExpanded();
            } else if ("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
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

    /**
     * Ignores every service broadcast unless the service holds this playlist. A state change
     * updates the buttons, seek bar, time and blink, then redraws the list. Position changes move
     * the seek bar and time label, now-playing text updates the title, and errors replace the
     * title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this playlist playing?
            if (isPlaylistPlaying()) {
                // Yes, update UI
                if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already shows the pause button and clears the seek bar and
                            // time, so the bar looks active while the track loads.
                            updatePlayPauseButtons(true);
                            stopBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }
                        case Playing: {
                            // Playing goes through refreshPlayerUi, which also sets the duration
                            // and starts the one-second progress updater.
                            refreshPlayerUi();

                            updatePlayPauseButtons(true);
                            stopBlink();

                            break;
                        }
                        case Paused: {
                            // Blink the time text
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlink();

                            // On stop a real title is blanked, but the no_track placeholder is
                            // left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is blanked while the service
                    // is stopped and a real title is already showing.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * On connect, takes the service instance from the binder's reference, marks it bound and has
     * it use and preload its cache data files. On disconnect, only the bound flag and pendingTask
     * are cleared; audioCacheService keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194624_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            pendingTask = null;
        }
    };

    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    private CacheCallbacks pendingTask;

    /**
     * On connect, takes the service, refreshes the player UI and resumes blinking if this playlist
     * is paused. If the service has no playlist or an empty one, it is given the activity's list;
     * if it holds the same list, the activity adopts the service's object so both share one
     * instance. A pending autoPlayTrack, or else refreshPending, then starts playback, and the
     * mode icons are redrawn from preferences.
     */
    private ServiceConnection clientConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // From here on, shuffle and repeat changes to playlist act directly on
                            // the object the service plays from.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible and toggles
     * blinkVisible; nothing happens until that label has been looked up. stopBlink stops the timer
     * and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * With the refresh menu item present, its action view becomes the progress layout and
     * progressVisible is cleared; without it, progressVisible stays true so onCreateOptionsMenu
     * shows the spinner once the item exists. The flag therefore means "spinner still to be
     * shown".
     */
    private void showRefreshAction() {
        boolean visible = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            visible = false;
        }
        progressVisible = visible;
    }

    /**
     * Removes the progress action view when the item exists and drops any request that is still
     * waiting.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressVisible = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog content and flags under the same keys onCreate reads back. A
     * pending fetch item is saved so recreation can restart it, and the description scroll offset
     * is read from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // When the dialog is not showing, TrackInfoScrollY is not written, and onCreate then falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shows share as an always-visible action when enabled, or removes it. Refresh is kept only
     * when needRefreshAction is set; its item is stored so showRefreshAction and hideRefreshAction
     * can swap its action view, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes on every
     * preparation, so the menu follows changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int shuffleModeId;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int repeatModeId;
        // Any mode other than SEQUENTIAL counts as shuffle on.
        boolean shuffleOn = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);

        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();

            if (submenu != null) {
                if (shuffleOn) {
                    shuffleModeId = R.id.shuffle_mode_on;
                } else {
                    shuffleModeId = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = submenu.findItem(shuffleModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();

            if (submenu != null) {
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = submenu.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items change the mode but leave itemHandled false, so the superclass still sees them
     * and its result is returned. Repeat items count as handled only with a playlist. Refresh
     * saves the scroll position and re-expands. Share builds its text from the service's
     * now-playing text plus a shareable URI, or from the local current track, with the
     * TitleFormatter text as the fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(Audio194624.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio194624_activity_title);

                break;
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's now-playing text is used only when it is non-empty and is not
                    // the no_track placeholder.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleFormatter.format(Audio194624.this, currentIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio194624.this, audioService.getClass());

                    startService(intent);
                }
                break;
            default:
                itemHandled = false;
                break;
        }

        // Unhandled items return the superclass's own answer.
        if (!itemHandled) {
            // Let superclasses have a say
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters all three receivers and hides the spinner; each step
     * checks its flag or field, so a partial start is undone safely.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio194624_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(clientConnection);

            serviceBound = false;
            bindPending = false;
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

        // Dropping the cached views makes refreshPlayerUi in the next onStart look up the seek bar
        // again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause stores the scroll row and playback state whenever the activity
        // leaves the foreground.
        savePosition();

        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, resumes ads and checks the manager's stored status: EXPANDED
     * triggers another expansion, SAVED a load with a one-day maximum age (86,400,000 ms); any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio194624_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // One day
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Re-reads the player type, binds AudioService with a START intent unless a binding exists or
     * is pending, binds the cache service, and registers the three local receivers. The final
     * refreshPlayerUi shows the idle state until the service connects and refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(playIntent, clientConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist and has a
     * track, it sets the maximum from the duration, writes the title if none is shown, shows the
     * position or 0:00 and the total time, and starts the one-second updater while playing.
     * Without that playlist, the bar is disabled and zeroed, the title becomes no_track, blinking
     * stops and the list redraws.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = -1;

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 from the service is shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    String durationString;

                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    } else {
                        durationString = "0:00";
                    }

                    setTotalTime(durationString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; programmatic setProgress calls arrive
                        // with fromUser false, so the updater's own moves never feed back into
                        // seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // Update current time even if playlist is not playing
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow the service's real playing state, not just the presence of a
                // track.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Restores the label to visible after stopping the timer, so pausing mid-blink cannot leave
     * the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running fetch for dialog 3 (HtmlFetchTask, AssetInfoTask or RemoteInfoTask); it is
     * cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The content of dialog 2, filled by showTrackInfo or the TrackInfoListener, read by
     * onPrepareDialog and kept across recreation through the saved state.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Sets up the broadcast manager and title, inflates the control bar, wires the buttons and
     * builds the list, then restores saved dialog state and reads AutoPlayTrack. When the manager
     * is not already loading, an expandable playlist is loaded from file, and a plain one is built
     * from resources and shown at once. When it is loading, the result broadcast arrives after
     * onStart registers the receiver. Finally it sets the volume stream, banner, rotation and
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194624_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to View.NO_ID, the inflated root keeps whatever id the
            // music_controls layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio194624.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio194624.this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio194624.this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio194624.this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio194624.this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio194624.this);
        }

        boolean forceRefresh = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted by recreation; this forces a
            // fresh playlist load below.
            forceRefresh = (pendingTrackItem != null);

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

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        if (!Audio194624_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194624_track_types, R.array.Audio194624_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; a showing track-info dialog or an
                // interrupted fetch lowers it to 0.
                int maxAge = 24 * 60 * 60 * 1000; // 24 hours

                if (showingTrackInfo || forceRefresh) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Audio194624/playlist_662325_661033_194624";

                // Builds the playlist synchronously from the four resource arrays with the same
                // folder, source, saved modes and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio194624_track_files, R.array.Audio194624_track_titles, R.array.Audio194624_track_descriptions, R.array.Audio194624_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = Audio194624.this.getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is already loading, the expandable flags are
            // computed here; after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194624_track_types, R.array.Audio194624_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio194624_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view with an OK button, and both OK and cancel clear
     * showingTrackInfo so the dialog is not restored. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the running task and the pending item and removes the
                        // managed dialog, so it is not restored with stale state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
            default: {
                // Let superclasses have a say
                dialog = super.onCreateDialog(dialogId);
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the title, using track_has_no_title when it is empty, and shows each
     * optional section (artist, album, year, stream metadata, description) with its heading and
     * divider only when its text is non-empty. For dialog 3, starts the fetch that matches the
     * pending item; every completion path clears trackInfoTask and pendingTrackItem and removes
     * dialog 3 through uiHandler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View titleView;
                View fieldView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;

                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                titleView = trackInfoView.findViewById(R.id.artist_heading);
                fieldView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                fieldView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                fieldView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                fieldView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                fieldView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the view has been laid out, so the
                            // restored offset can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (fieldView != null) {
                        fieldView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                // A final copy lets the callbacks use the item after pendingTrackItem has been
                // cleared.
                final AudioItem finalTrackItem = pendingTrackItem;

                // Live streams fetch stream metadata from their URI only when isNewHtml accepts
                // it; otherwise the info dialog opens at once with empty metadata.
                if (finalTrackItem.type.isLiveStream()) {
                    String uri = finalTrackItem.uri;
                    if (isNewHtml(uri)) {
                        HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(finalTrackItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    // Posting through uiHandler keeps the dialog call on the
                                    // handler's thread, whichever thread delivers the error.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(finalTrackItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For files, the listener copies album, artist and year from the result and
                    // title and description from the item; a null result takes the failure path.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo item) {
                            if (item != null) {
                                trackInfoTitle = finalTrackItem.title;
                                trackInfoAlbum = item.album;
                                trackInfoArtist = item.artist;
                                trackInfoYear = item.year;
                                trackInfoDescription = finalTrackItem.description;
                                trackInfoShoutcast = "";

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            } else {
                                onFailure();
                            }
                        }

                        private void onFailure() {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read from an asset file descriptor; others are fetched by
                    // URI through RemoteInfoTask.
                    if (finalTrackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = finalTrackItem.uri;
                            // A non-empty folder is prefixed, so folder
                            // "Audio194624/playlist_662325_661033_194624" with uri "track.mp3"
                            // opens "Audio194624/playlist_662325_661033_194624/track.mp3"; an
                            // empty folder leaves the uri as is.
                            String folder = (playlist != null ? playlist.folder : "Audio194624/playlist_662325_661033_194624");

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{finalTrackItem.uri});
                    }
                }
            } else {
                // With no pending item, for example when the dialog was restored without one, the
                // progress dialog is removed right away.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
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
     * Cancels the fetch, drops the item and service references and stops the blink timer before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Created in onCreate; refreshList scrolls it to the saved row and savePosition reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while a spinner has been requested but the refresh menu item does not exist yet; saved
     * as StartProgressWhenActionReady.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True while dialog 2 should be visible; it is saved across recreation and forces a load with
     * zero maximum age when restored.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is being fetched, non-null from the track-info menu choice until the
     * fetch ends; it is saved as a Parcelable so recreation can restart the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * Compared by isNewHtml against stream URIs; volatile, so a read on any thread sees the latest
     * write.
     */
    volatile String lastBadHtml;

    /**
     * The activity's working list; after onServiceConnected it may be the very object the service
     * plays from.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * While playing, moves the seek bar and time label to the service's position once a second and
     * reposts itself; the chain ends when playback stops or the seek bar is dropped in onStop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
