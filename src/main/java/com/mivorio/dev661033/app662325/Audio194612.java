/*
 * Hosts the screen for one audio playlist: a RecyclerView of tracks above a control bar with play,
 * pause, previous, next, shuffle, repeat, a seek bar and time labels. Playback runs in
 * AudioService and downloads in AudioCacheService; both are bound in onStart and unbound in
 * onStop, and the UI follows the player through local broadcasts registered and unregistered in
 * the same two callbacks. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable reports true, loaded, expanded and saved by Audio194612_PlaylistManager,
 * which hands the result back through its static current playlist and a broadcast. Shuffle and
 * repeat choices live in a named SharedPreferences file and are pushed onto both the local
 * playlist and the service's copy. Per-track context menu actions open a track-info dialog filled
 * by background fetch tasks, build share text, manage cached downloads, or set a ringtone after
 * the write-settings and storage permission round-trips.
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

public class Audio194612 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; set just before
     * showDialog(2) and cleared by that dialog's OK button or cancel. It is saved across
     * recreation, and in onCreate a true value makes loadPlaylist ask for a max age of 0 instead
     * of one day.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose page fetch failed with code -1 or -3; isNewBadHtml returns
     * false for it, so asking for its info again shows the dialog without stream details and
     * without a new fetch. Declared volatile so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Fetch task behind the progress dialog (id 3); cancelled when that dialog is cancelled or the
     * activity is destroyed, and set back to null once a result is being shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched. onSaveInstanceState parcels it, and onCreate treats a
     * restored non-null value like an open info dialog when choosing the playlist load age.
     */
    AudioItem pendingItem;
    private View infoView;
    /**
     * Field values shown by the track-info dialog. Each path that shows dialog 2 assigns all of
     * them first, and onPrepareDialog hides any section whose value is null or empty.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever a newly fetched track is shown.
     */
    int infoScrollY;
    /**
     * True when the resource arrays describe a playlist that must go through
     * Audio194612_PlaylistManager; it gates saving in onStop and the reload logic in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshRunning remembers that the
     * spinner was requested before that menu item existed, so onCreateOptionsMenu can start it
     * once the item is found.
     */
    private boolean needRefresh;
    private boolean refreshRunning;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the item was removed or the
     * menu is not built yet; showRefresh and hideRefresh swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Ringtone request waiting on a permission: pendingRequest holds the kind (1 ringtone, 2
     * notification, 3 alarm, the same numbers as the context menu groups) and pendingType the
     * track position. -1 means nothing is pending; both survive the trip to the settings screen
     * and are cleared once the request is granted, denied or cancelled.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    /**
     * Also read by saveListIndex to record the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean pendingExpand;
    private boolean retained;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int layoutColor;
    /**
     * accentColor tints the playback buttons, title and times, iconColor tints the shuffle and
     * repeat indicators. applyTheme in onCreate replaces these starting values.
     */
    private int accentColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;
    private int orientation = -1;
    /**
     * Feature switches for the per-track context menu; each gates both adding its entry and acting
     * on it. shareVisible separately controls the share action in the options menu.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    /**
     * Phase of the paused-time blink; flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * played once, either when the service connects or when refreshList runs with a bound service,
     * and then reset to -1 so it is not replayed.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    /**
     * serviceBinding is set before bindService and blocks a second bind from onStart while the
     * first is pending; onServiceConnected sets serviceBound, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service object taken from the binder in onServiceConnected; most playback actions check it
     * for null and do nothing without it. onDestroy drops the reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstRun = true;
    /**
     * Playlist shown in the list. After the service connects it may be replaced by the service's
     * own instance when isSameAs holds, so from then on the activity and the service work on one
     * shared object.
     */
    private Playlist playlist;
    private CacheCallbacks cacheCallbacks;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper; track-info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether to overwrite or clear the title, and saved across
     * recreation.
     */
    private String trackTitleText;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    int trackIndex = -1;

    /**
     * Runs the action chosen from a track's context menu. The item id is the track position and
     * the group id selects the action; an id of -1 or an unknown group goes to the superclass, and
     * every handled group returns true even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId())
            {
            // Track info: the item is kept in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog for that dialog starts the fetch, so nothing is fetched here.
            case 6: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(track);
                    if (currentItem != null) {
                        boolean remote = currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm follow one chain: without WRITE_SETTINGS access the
            // user is first asked to open the system settings screen, and onActivityResult resumes
            // with the storage permission check, which finally calls setRingtone.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        showWriteSettingsRequest(1, track);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        showWriteSettingsRequest(2, track);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        showWriteSettingsRequest(3, track);
                    }
                }
                break;
            // Share builds a "listening to" line for the chosen track and starts ACTION_SEND with
            // it; a missing playlist or item shows an error toast and no intent is started.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            String nowPlaying = nowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download without playing. With the cache service bound it is called directly;
            // otherwise the same request is sent as a started-service intent with AUTOPLAY false.
            // Live streams and items that report not downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(track);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling only works through the bound cache service; without it the request is
            // dropped.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(track);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }
            // Download then play. A PLAY intent for AudioService, carrying the track position, the
            // playlist id and a PendingIntent that reloads the saved playlist JSON, is wrapped in
            // a PendingIntent and handed to the cache service to fire after the download. Each
            // PendingIntent gets its own IdGenerator request code, because PendingIntents that
            // differ only in extras would otherwise match an existing one and reuse its extras.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(track);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int autoPlayRequestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent autoPlay = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", track);
                        autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194612_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio194612_PlaylistManager.createLoadIntent(this, "Audio194612_playlist.json");
                        autoPlay.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestId, autoPlay, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String event = eventName();
                            String actionName = getString(R.string.Audio194612_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Delete the cached file, directly when bound or through a DELETE service intent
            // otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(track);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(currentItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Both play groups start the track through playTrack, the same path as tapping a row.
            case 14:
            case 15: {
                playTrack(track);
                String event = eventName();
                String actionName = getString(R.string.Audio194612_activity_title);
                break;
            }
            // Pause and stop only act when the chosen row is the service's current track in this
            // same playlist; for any other row the choice is ignored. startIndex and autoplay are
            // reset before the command is sent.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewind to start. For the track the service is on, the player seeks to 0 and any
            // cached progress is zeroed too; for any other track only the cached progress can be
            // reset, which needs the cache service. The list is redrawn only when something
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    // if playing, tell service to reset position
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        dataChanged = true;
                        if (cacheService != null) {
                            String key = playlist.getUri(track);
                            cacheService.updateProgress(key, 0);
                        }
                    }
                    // otherwise, update cached progress
                    else {
                        if (cacheService != null) {
                            String key = playlist.getUri(track);
                            cacheService.updateProgress(key, 0);
                            dataChanged = true;
                        }
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
        } else return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Builds the share line for one track. With a title, any of artist, album and year that are
     * present follow in parentheses, comma separated; for example title "Song", artist "Band", no
     * album, year "1999" gives "Song (Band, 1999)". In that titled case a shareable URI is
     * appended after a space, while a track without a title uses its URI alone; the result always
     * goes through the listening_to format string, even when empty.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                if (gotArtist || gotAlbum || gotYear) {
                    text = title + " (";
                    if (gotArtist) {
                        text += artist;
                        if (gotAlbum) {
                            text += ", " + album;
                        }
                        if (gotYear) {
                            text += ", " + year;
                        }
                    } else if (gotAlbum) {
                        text += album;
                        if (gotYear) {
                            text += ", " + year;
                        }
                    } else if (gotYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isUriShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the controls colour goes to
     * applyTheme, where -1 means take it from the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int background, int controls) {
        if (background != -1) {
            layoutColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(layoutColor);
            }
        }
        applyTheme(controls);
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
        return getString(R.string.Audio194612_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            String event = eventName();
            String actionName = getString(R.string.Audio194612_activity_title);
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the allowed age
     * in milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistReceiver; the latter rebuilds the playlist through expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.LOAD", null, this, Audio194612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194612_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream once its page fetch has finished. The work is posted
     * to the handler so dialogs are changed on the main thread; progress dialog 3 is removed
     * rather than dismissed, so the next request creates it again, then the fields are filled and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String headerText = "";
                    String shoutcastText = "";
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String streamTitle = shoutcast.getSongTitle();
                        // With a non-empty stream song title the dialog title becomes the track
                        // title, a blank line and the song title; a status of 0 selects the
                        // offline wording, any other value the online one.
                        infoTitle = streamTitle.length() > 0? item.title + sep + sep + streamTitle : item.title;
                        headerText = getString(shoutcast.streamStatus == 0? R.string.metadata_status_offline : R.string.metadata_status_online);
                        headerText += sep + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
                        headerText += sep + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
                        headerText += sep + getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
                        headerText += sep + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        shoutcastText = headerText;
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Storage step of setting a ringtone, notification or alarm sound. It records the request,
     * then either runs setRingtone at once when write permission for external storage is held, or
     * asks for it and returns, leaving the pending fields for onRequestPermissionsResult. Types 1,
     * 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestStoragePermission(int type, final int typeIndex)
    {
        pendingRequest = type;
        pendingType = typeIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When the system says a rationale is due, a confirm dialog explains first; OK
            // requests the permission with pendingRequest as request code, and the negative button
            // or backing out drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio194612.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, onClick, onCancel);
            } else {
                // The request code is the request type, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[] {permission}, type);
            }
            return;
        }

        // Permission granted, do what we originally wanted to do
        switch (type) {
            case 1:
                setRingtone(typeIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(typeIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(typeIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Finishes a storage permission request: the request code is the type 1 to 3 and the track
     * comes from pendingType. A denial, or an empty result array from an interrupted request, sets
     * nothing; the pending fields are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * Records the request first so it survives the trip away from the activity, explains the need,
     * and on OK opens the system screen where this app can be allowed to modify system settings,
     * with request code 50; onActivityResult picks up from there.
     */
    private void showWriteSettingsRequest(int type, final int typeIndex)
    {
        pendingRequest = type;
        pendingType = typeIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequest = -1;
                    pendingType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, onClick, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives;
     * backing out of the dialog goes to onCancel instead.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Fills a row's context menu. Every entry uses the row position as its item id and an action
     * number as its group id, which onContextItemSelected reads back. Track info needs a non-null
     * item, and the ringtone entry also needs isNotPhone() to be true; nothing is added without a
     * playlist or for an invalid position.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNotPhone()) {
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds a banner to the content ad container after the superclass has loaded its ads.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, container);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the shuffle icon and the PLAYLIST_MODE preference. Turning shuffle on reshuffles the local
     * list, and reshuffles the service's list only when there is no local playlist or hasSameOrder
     * reports that the two orders differ. A non-empty message is shown as a toast.
     */
    private void setTrackDisplay(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist original = (audioService != null)? audioService.getPlaylist() : null;
        if (original != null) {
            original.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !original.hasSameOrder(playlist) : true)) {
                original.shuffle();
            }
        }
        updateShuffleIcon(mode);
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
     * SHUFFLE tints the current drawable with the accent colour; SEQUENTIAL restores the plain
     * shuffle drawable in the icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon, stores the
     * mode name under REPEAT_MODE and shows any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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
     * ONE_TRACK uses the repeat-one drawable, OFF and ALL_TRACKS the plain repeat drawable; OFF
     * ends in the icon colour and both active modes end in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
        int color;
        switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the repeat mode from the REPEAT_MODE preference, defaulting to OFF when nothing is
     * stored, so the playlist and service values are only consulted if the preferences object is
     * null. The stored string must name a RepeatMode constant, as valueOf throws
     * IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode for the shuffle mode: the PLAYLIST_MODE preference wins, with
     * SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(name);
        }
        if (sm == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            sm = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sm;
    }

    /**
     * Return from the write-settings screen (request code 50). If access is now granted and a
     * request is still pending, it continues to the storage permission step; if not, the pending
     * request is dropped. The result code is ignored; only canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    requestStoragePermission(pendingRequest, pendingType);
                }
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the local playlist to the service first, so the index in the PLAY intent
            // refers to this list; without a playlist the index is 0. Nothing happens until the
            // service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playAudio.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(playAudio);
                    String event = eventName();
                    String actionName = getString(R.string.Audio194612_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent ia = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(ia);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent ia = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(ia);
                }
            } else if (viewId == R.id.prev) {
                // If player is running
                if (isPlayingThisPlaylist()) {
                    // While the service plays this playlist the step is sent to it as an intent;
                    // otherwise only the local cursor moves and the list is redrawn to show it.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise update local playlist
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // If player is running
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise update local playlist
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
                // than the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setTrackDisplay(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setTrackDisplay(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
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
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the local one, whatever its playback
     * state; callers use it to decide whether commands go to the service or only change local
     * state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 WRITE_SETTINGS is granted by the user through the system screen and checked with
     * Settings.System.canWrite; on older versions true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the list scroll position and current track when the screen leaves the foreground, so
     * refreshList can restore the scroll later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListIndex();
        retained = false;
    }

    /**
     * On return from the stopped state an expandable playlist is brought up to date from the
     * manager's status: EXPANDED triggers a fresh expansion, SAVED a reload accepting a file up to
     * one day old (86,400,000 ms). Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use.
     */
    private void showToast(String message)
    {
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
     * The view is looked up lazily because onStop and playTrack null titleView to force a fresh
     * lookup.
     */
    private void setTrackTitle(String title)
    {
        trackTitleText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while paused. Before the label has been found the ticks do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current time to the service position once a second. It re-posts
     * itself on the seek bar only while the service is playing, so pausing or stopping ends the
     * loop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String formatted = TimeFormatter.format(pos);
                    setCurrentTime(formatted);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows pause instead of play only when the service is playing this playlist; in every other
     * case play is visible.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the file on disk at the path the cache service gives for that name; false without a
     * bound cache service or for a null or empty name.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null URI also returns false, so no fetch is started for it.
     */
    private boolean isNewBadHtml(String uri)
    {
        // False when this URI is the last one that returned bad HTML
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing telephony
     * service and every other phone type give true.
     */
    private boolean isNotPhone()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Hands a track to SetRingtoneService with the playlist folder and ringtone type. It needs
     * mounted external storage, a playlist, a valid position and a track that is not a live
     * stream; TYPE_RINGTONE also needs isNotPhone() to be true, while notification and alarm
     * sounds skip that check. Each refusal shows a toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        boolean extMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (extMounted) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    boolean isStream = selectedItem.type.isLiveStream();
                    if (isStream) {
                        String warning = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    } else if (isNotPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String warning = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. The callers only pass types that came from those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int res;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * The share item is pinned to the action bar when shareVisible is set and removed otherwise.
     * The refresh item is kept only when needRefresh is true, and if a refresh was requested
     * before the menu existed its spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * An item counts as handled only when its case sets the flag; for the rest the superclass
     * decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop: {
            if (audioService != null) {
                Intent ia = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(ia);
            }
            handled = true;
            break;
        }
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            setTrackDisplay(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setTrackDisplay(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items from the submenu only act when a playlist exists.
        case R.id.repeat_mode_off:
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
        // Refresh saves the scroll position, then rebuilds the playlist from resources through the
        // manager; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        case R.id.refresh: {
            saveListIndex();
            expandPlaylist();
            handled = true;
            String event = eventName();
            String actionName = getString(R.string.Audio194612_activity_title);
            break;
        }
        // Shares what is playing. When the service has a track, its now-playing text is used
        // unless it equals the no_track string, followed by the current item's URI when shareable;
        // without a service track the local current item is formatted by nowPlayingText. Empty
        // text falls back to a formatted title.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (title == null || title.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    if (title.length() > 0) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isUriShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = nowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        default:
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. A playlist carrying the
     * folder, source, stored shuffle and repeat modes and this class name as id is put in the
     * manager's static current playlist first, then the EXPAND intent names the file, title,
     * description and type arrays and asks for the result to be saved to the JSON file. The
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194612_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194612/playlist_662325_661033_194612";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio194612_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194612_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194612_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194612_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194612_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194612_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Redraws the control bar from the service; the seek bar is looked up again on each call since
     * onStop clears it. When the service is on this playlist and has a track, the bar range
     * becomes the track duration, position and times are shown and the once-a-second updater
     * starts if playing; otherwise everything resets to 0:00 and no_track and the list is redrawn.
     */
    private void updateFromService()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is only taken from the service when nothing meaningful is shown
                    // yet, so text set by broadcasts is not overwritten.
                    if (titleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String formatted = TimeFormatter.format(pos);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    String formatted = (length != -1)? TimeFormatter.format(length) : "0:00";
                    setTotalTime(formatted);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, since changes made by code arrive with fromUser false. The
                // time label follows the drag, and the service is told to seek only while it plays
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Tell service to seek, if active
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTime(formatted);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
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
     * Fills managed dialogs each time they are shown. Dialog 2 displays the collected track
     * fields; for dialog 3, the progress dialog, it starts the fetch for pendingItem, so every
     * showDialog(3) begins one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section (artist, album, year, stream details, description) has a
                // heading, a divider and a text view that are shown together when its value is
                // non-empty and hidden together otherwise; an empty title shows
                // track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    TextView textView;
                    View textHeading, textLine;
                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(infoTitle != null && infoTitle.length() > 0? infoTitle : getString(R.string.track_has_no_title));
                    }
                    textHeading = infoView.findViewById(R.id.artist_heading);
                    textLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    textHeading = infoView.findViewById(R.id.album_heading);
                    textLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    textHeading = infoView.findViewById(R.id.year_heading);
                    textLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    textHeading = infoView.findViewById(R.id.shoutcast_heading);
                    textLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    textHeading = infoView.findViewById(R.id.description_heading);
                    textLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                        if (textLine != null) textLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the dialog has laid out the new text.
                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeading != null) textHeading.setVisibility(View.GONE);
                        if (textLine != null) textLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are described by a fetched status page, whose result arrives as
                    // a ShoutcastInfo; a URI already known to fail skips the fetch and shows the
                    // dialog without stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            final String uri = item.uri;
                            pendingItem = item;
                            HtmlFetchTask.ResultCallback listener = new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The URI is remembered so the next request for it skips the
                                    // fetch.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // can cancel it.
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Files get their details through a TrackInfoListener; its callback posts
                        // to the handler, swaps the progress dialog for dialog 2, keeps the
                        // playlist description and leaves the stream section empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String headerText = "";
                                            // A blank tag title keeps the playlist title.
                                            String title = result.title.trim();
                                            infoTitle = title.length() > 0 ? title : item.title;
                                            infoArtist = result.artist;
                                            infoAlbum = result.album;
                                            infoYear = result.year;
                                            infoShoutcast = headerText;
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened as file descriptors under the playlist folder:
                        // uri "x.mp3" in folder "F" opens "F/x.mp3", while a null or empty folder
                        // uses the uri unchanged. Without a playlist the folder that
                        // expandPlaylist uses is assumed.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio194612/playlist_662325_661033_194612";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                final AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            infoTitle = item.title;
                                            infoArtist = "";
                                            infoAlbum = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other files are read from their URI by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, an info dialog with every field empty replaces the
                    // progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                infoTitle = "";
                                infoArtist = "";
                                infoAlbum = "";
                                infoYear = "";
                                infoShoutcast = "";
                                infoDescription = "";
                                infoScrollY = 0;
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    boolean shuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                    int id = shuffle? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                    item = submenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int id = R.id.repeat_mode_off;
                    switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                    }
                    item = submenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info contents and fetch state, the refresh flags and the title text, which
     * onCreate reads back. The scroll offset is read from the live dialog view at this moment, so
     * it is only saved while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * Connects to both services and the broadcast sources when the activity becomes visible,
     * skipping any connection or receiver already in place. Binding completes later in
     * onServiceConnected, which redraws again; the updateFromService call at the end draws with
     * whatever audioService holds now. broadcastManager must already be set, which onCreate does.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to service
        if (!serviceBound && !serviceBinding) {
            // Set before the call so another onStart does not bind again while this connection is
            // pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts (state, now-playing text, position, track change, error) reach
        // audioReceiver through LocalBroadcastManager, so only senders in this process can deliver
        // them.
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
        // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
        // playlistReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateFromService();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache sync task is cancelled, both services are unbound and all three
     * receivers unregistered. Cached views are dropped so the next start looks them up again, and
     * the refresh spinner is cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio194612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from service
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
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing; just overriding this
    }

    /**
     * Records the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index, in the activity's own preferences, separate from the
     * file getPrefs opens.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int current = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", current);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, since the
     * intent only carries the file name.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.action.SAVE", null, this, Audio194612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194612_playlist.json");
        Audio194612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the spinner on the refresh action if the menu item exists. If the menu is not built
     * yet, refreshRunning stays true so onCreateOptionsMenu calls this again once refreshItem is
     * found.
     */
    private void showRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            refreshRunning = false;
        } else {
            refreshRunning = true;
        }
    }

    /**
     * Clears the spinner and the deferred request together.
     */
    private void hideRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshRunning = false;
    }

    /**
     * Brings both indicator icons in line with the stored modes.
     */
    private void updatePlaylistIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Forces the label visible after stopping, since the timer may have stopped on an invisible
     * phase; does nothing until the label has been found.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service without a playlist simply receives the new one. When the service's playlist
        // matches the local one, only its playback state is copied before the handover; when it
        // does not match and is not isSameAs the new one either, the method returns and the
        // service is left untouched. Otherwise the new list's current index is set to the
        // service's current item, found by object and then by URI whenever the service's own index
        // does not point at that item.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Plays the track at index: the local cursor moves, the item is looked up through the adapter,
     * and the service receives this playlist and a PLAY intent for that index. Nothing is played
     * when the adapter has no item there or audioService is null. titleView is cleared so the next
     * title update looks the view up again, and a bound service is redrawn right away.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    /**
     * An accent of -1 takes the text colour of the toolbar theme, keeping the previous accent when
     * the theme attribute is missing; the shuffle and repeat icons get that theme's secondary text
     * colour for the accent, or the accent itself without a theme. Views missing from the layout
     * are skipped.
     */
    private void applyTheme(int accentColor)
    {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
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
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the saved row. With a bound service a pending autoplay track
     * starts if the player is stopped, or paused on another playlist; since && binds tighter than
     * ||, a player paused on this same playlist is left alone. The autoplay position is consumed
     * either way, but kept when the service or playlist is missing so onServiceConnected can use
     * it.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio194612));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingExpand) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * The LocalBroadcastManager is fetched first because onStart registers receivers with it. The
     * control bar is inflated from a ViewStub before any control lookup, and applyTheme runs last
     * so it finds those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194612_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize UI components
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content never changes the RecyclerView's own size, which lets it skip a full
        // relayout when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedTrackView = false;
        // Restores what onSaveInstanceState wrote; a saved pending fetch counts as an open info
        // dialog for the load-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedTrackView = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedTrackView = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingExpand = false;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from the manager (expandable case) or built right here from the resource arrays and
        // shown. If the manager is busy, its pending broadcast delivers the playlist; a fresh
        // start only recomputes the flags, and the spinner is shown while expanding.
        boolean hasLoaded = Audio194612_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasLoaded) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194612_track_types, R.array.Audio194612_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A file up to one day old (86,400,000 ms) is accepted normally; while a
                // track-info dialog is open or pending the max age is 0.
                loadPlaylist(!showingTrackInfo && !savedTrackView? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194612/playlist_662325_661033_194612";
                Playlist.PlaylistExpander expander2 = expander.fromResources(
                        this,
                    R.array.Audio194612_track_files,
                    R.array.Audio194612_track_titles,
                    R.array.Audio194612_track_descriptions,
                    R.array.Audio194612_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.id = getClass().getName();
                playlist = expander2.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194612_track_types, R.array.Audio194612_track_files);
                needRefresh = playlistExpandable;
            }
            boolean isExpanding = Audio194612_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            orientation = display.getRotation();
        }
        applyTheme(-1);
    }

    /**
     * Dialog 2 inflates the info layout into infoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll from; closing it either way clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            infoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Cancels any running info fetch and stops the blink timer before the activity goes away; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy()
    {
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
     * Runs when AudioService connects. After drawing the player state and starting the blink if it
     * is paused on this playlist, it reconciles playlists: an empty service receives the local
     * one, while a service holding the same playlist wins and its instance replaces the local one
     * in the field and the adapter. A pending autoplay track, or track 0 when pendingExpand is
     * set, starts only now, and the indicator icons are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updateFromService();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Restore only if there is a playlist
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(otherPlaylist)) {
                        playlist = otherPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                // Start playing track *only* after service is bound
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            updatePlaylistIcons();
        }
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service reference and tells it which data files to use; a disconnect clears
     * the bound flag and the callbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194612_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache status changes need no handling here
        }
    }

    /**
     * Follows player broadcasts. Each one is ignored unless the service is on this playlist, so
     * playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, as valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and resets the time before playback
                    // is confirmed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears a real title to empty, leaving a no_track
                    // title in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateFromService();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the time blink; Playing and Preparing stop it.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Must refresh adapter if it has seen the playlist before
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTime(formatted);
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A real text arriving while the player is stopped
                // clears the title when it already shows something other than no_track, keeping
                // the stopped screen blank.
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists from Audio194612_PlaylistManager. Loaded and expanded results are read from
     * its static current playlist, given the stored repeat and shuffle modes so the user's choice
     * survives the reload, synced to the service, shown and drawn with matching icons. A failed
     * load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the one shown so far, false without a service. When true the
                // new playlist is pushed to the service below.
                boolean isTrackVisible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist otherPlaylist = Audio194612_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updatePlaylistIcons();

                    // A loaded playlist is written back to the file; an expanded one is not,
                    // because the EXPAND request already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (isTrackVisible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateFromService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isTrackVisible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist otherPlaylist = Audio194612_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updatePlaylistIcons();

                    if (isTrackVisible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefresh();
            } else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; load and save errors leave the screen
                // as it is. The status extra must name a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefresh();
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
     * Background pass that brings each track's cache record in line with the settings and the
     * player: pinned items are unpinned when caching is off or the file is gone, downloaded items
     * are pinned or reset to NONE, queued items are downloaded when auto-download is on, and only
     * the service's current track keeps a playing, streaming or paused mark. It reads everything
     * through its activity field, which must be set before execute, and returns whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio194612 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean dataChanged_ = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepPinned = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is compared
                    // instead of a real track and isSamePlaylist is false, so no track in this
                    // list keeps a playing mark.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Need to update all active tracks
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Cancellation is checked per track so a cancel from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = (AudioItem) activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAudioItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem status = activity.cacheService.getItem(uri);
                                if (status.pinned) {
                                    if (!(keepPinned && activity.cachedFileExists(status.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        dataChanged_ = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepPinned && activity.cachedFileExists(status.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged_ = true;
                                }
                                CacheItem.CacheState newState = status.state;
                                // Auto-download only starts queued items that are downloadable and
                                // not live streams.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any other track becomes
                                    // STOPPED.
                                    if (!isSamePlaylist || !isSameAudioItem) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged_ = true;
                                    }
                                }
                            }
                            // State may not have been set when the track was selected
                            if (isSamePlaylist && isSameAudioItem) {
                                // Streaming playback is marked STREAMING and local playback
                                // PLAYING; a paused player marks PAUSED, and any other state
                                // leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged_ = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged_ = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the pin and download reconciliation runs.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = (AudioItem) activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem status = activity.cacheService.getItem(uri);
                                if (status.pinned) {
                                    if (!(keepPinned && activity.cachedFileExists(status.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        dataChanged_ = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepPinned && activity.cachedFileExists(status.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged_ = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(dataChanged_);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
