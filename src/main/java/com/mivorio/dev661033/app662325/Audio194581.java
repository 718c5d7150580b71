/*
 * Runs an audio playlist screen that plays tracks through a bound AudioService and manages
 * downloads through a bound AudioCacheService. The playlist is either built directly from resource
 * arrays, or, when it is expandable, loaded or expanded by the Audio194581_PlaylistManager
 * service, which reports back through local broadcasts. onStart binds both services and registers
 * the broadcast receivers, and onStop undoes all of that. When the audio service connects, the
 * activity either adopts the service's matching playlist or hands its own to the service, so both
 * work on one list. Shuffle and repeat modes live in a named preferences file, the list scroll
 * position in the activity's own preferences, and track-info dialog state in the instance bundle.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
 * The list adapter calls back into this activity for row clicks (onItemClick) and row context
 * menus (onCreateItemMenu), and the transport buttons wired in onCreate share the single onClick
 * handler.
 */
public class Audio194581 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this activity; the shown code uses it only in shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Bundle keys: onSaveInstanceState writes each of these and onCreate reads it back, so a key
     * must be the same on both sides or the restored value silently falls back to null, false or
     * 0.
     */
    private final static String kLastBadHtml = "LastBad7Html";
    private final static String kStatusText = "StatusText";
    private final static String kShowingTrackInfo = "ShowingTrackInfo";
    private final static String kGettingTrackInfo = "GettingTrackInfo";
    private final static String kTrackInfoTitle = "TrackInfoTitle";
    private final static String kTrackInfoAlbum = "TrackInfoAlbum";
    private final static String kTrackInfoArtist = "TrackInfoArtist";
    private final static String kTrackInfoYear = "TrackInfoYear";
    private final static String kTrackInfoShoutcast = "TrackInfoShoutcast";
    private final static String kTrackInfoDescription = "TrackInfoDescription";
    private final static String kTrackInfoScrollY = "TrackInfoScrollY";
    /**
     * These three keys go into getPreferences (this activity's private preferences file), not the
     * bundle; saveListPosition writes them and refreshList reads kListIndex to restore the scroll
     * position.
     */
    private final static String kListIndex = "listIndex";
    private final static String kPlayerState = "playerState";
    private final static String kCurrentTrack = "currentTrack";
    /**
     * Name of the preferences file opened by getPrefs, which holds the shuffle and repeat modes
     * under the two keys below.
     */
    private final static String kPrefsName = "com.mivorio.dev661033.app662325.AudioActivity";
    private final static String kShuffleModeKey = "PLAYLIST_MODE";
    private final static String kRepeatModeKey = "REPEAT_MODE";
    /**
     * Intent extras read in onCreate; kAutoPlayTrack carries the playlist index to start once the
     * service is bound, and -1 means none.
     */
    private final static String kAutoPlayTrack = "AutoPlayTrack";
    private final static String kFromNotification = "fromNotification";
    /**
     * Bundle keys for the refresh spinner and playlist expansion flags, restored in onCreate
     * before the options menu is built.
     */
    private final static String kRefreshStarted = "StartProgressWhenActionReady";
    private final static String kNeedRefreshAction = "NeedRefreshAction";
    private final static String kPlaylistIsExpandable = "PlaylistIsExpandable";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the indeterminate
     * progress dialog shown while info is fetched, 2 is the finished info dialog. The two must
     * differ because removeDialog and showDialog address dialogs by id.
     */
    private final static int kGetTrackInfoDialog = 3;
    private final static int kTrackInfoDialog = 2;

    /**
     * Local (in-process) broadcast manager, obtained in onCreate and used by onStart and onStop to
     * register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while the menu keeps it; it stays null before the menu
     * exists or when needRefreshAction is false, and startRefreshing and stopRefreshing check for
     * that.
     */
    private MenuItem refreshMenuItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background colour applied to the control bar by applyToolbarColors; the two colours below
     * are only defaults until applyThemeColors replaces them from the theme or the toolbar colour.
     */
    private int listBackgroundColor;
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * Feature switches for the row context menu: onCreateItemMenu adds an entry only when its flag
     * is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is carried across recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Track-info dialog state. It is kept in fields rather than only in the dialog so
     * onSaveInstanceState can save it and onPrepareDialog can redraw the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fetch task currently in flight; onDestroy and the progress dialog's cancel listener
     * cancel it, and the result handlers clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched; it is saved in the bundle so that a recreated activity
     * restarts the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * URL of the last stream whose page fetch failed; volatile because the fetch task's error
     * callback writes it and the UI thread reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Last text put into the title view; saved in the bundle and compared with the no_track string
     * to decide whether a stopped state should blank the title.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    /**
     * Passed to TitleFormatter when sharing needs a default title; -1 unless changed elsewhere.
     */
    int sourceId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A pending ringtone, notification or alarm request, as type 1, 2 or 3 plus the playlist
     * index. Both fields are -1 when nothing is pending and are reset after every outcome:
     * granted, denied, cancelled or refused in settings.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * One toast reused by showToast, so quick repeated mode changes replace the text rather than
     * queue up several toasts.
     */
    private Toast toast = null;
    /**
     * Set when the binder connects and cleared in onDestroy; onServiceDisconnected clears only
     * serviceBound and leaves this field set.
     */
    private AudioService audioService;
    /**
     * Runs when bindService succeeds: it refreshes the seek bar and then reconciles the activity's
     * playlist with the service's, so both refer to one list before any track is auto-played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar first reflects whichever
            // playlist the service already holds.
            updateSeekBar();

            // A paused service playing this playlist makes the current-time label blink to show
            // the paused state.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance, so index and playback state are shared; a
                // different non-empty service playlist leaves both sides unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off keep the service from starting playback by
                        // itself on this hand-over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent wins over a pending reload; each flag is
                // cleared after use so it fires only once per bind.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Icons are redrawn from the stored modes here because applyThemeColors tints both
            // indicators as inactive.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; onStart checks it together with serviceBinding to
            // decide whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Created during construction of the activity, so posted runnables run on the main thread;
     * showTrackInfo and the asset error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private boolean serviceBound = false;
    /**
     * True while a bind is requested but not yet connected, so onStart and playTrackAt do not
     * issue a second bindService.
     */
    private boolean serviceBinding = false;
    /**
     * Polls the service once per second while it plays, updating the bar and the time label, then
     * re-posts itself; it stops when playback stops, or when audioService or seekBar is null
     * (onStop nulls seekBar).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int newPos = audioService.getPosition();
            // -1 means the service has no position; ProgressBar clamps the progress to its range,
            // so the bar shows 0 and the label is set to 0:00.
            if (newPos != -1) {
                seekBar.setProgress(newPos);
                setTimeCurrent(TimeFormatter.format(newPos));
            } else {
                seekBar.setProgress(newPos);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar view, so it runs on the UI thread and goes no further
                // once the service reports that it is not playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Toggled on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks pendingLoadTask;
    /**
     * When true, the next bind or refreshList starts track 0; onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * When true, onStop saves the playlist through the manager and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Records that a spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu replays it, and the bundle carries it across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Playlist index from the launch intent to start once both the playlist and the service are
     * ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service binding: on connect it stores the service and names the cache files to use; on
     * disconnect it clears the bound flag and the pending load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // now that the service is bound, we can ask it to load the cache
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the current cache file first, then preloads the activity-specific file; these
            // are two different file names.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194581_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * The blinker runs the toggle while playback is paused; stopBlinking and onDestroy stop it,
     * and stopBlinking also makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()  {
        @Override
        public void run() {
            // Skips the toggle until the label has been looked up by setTimeCurrent, so the blink
            // cannot act on a null view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * an extra; onCreate passes one day or 0 and onRestart one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxCacheDurationMillis) {
        final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.action.LOAD", null, this, Audio194581_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194581_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheDurationMillis);
        startService(intent);
    }

    /**
     * Called from the stream fetch callback and from onPrepareDialog. It clears the pending fetch,
     * then posts to the main-thread handler so the progress dialog is removed and the info dialog
     * shown on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(kGetTrackInfoDialog);
                    // No info, or the shared empty instance, yields a dialog with only the item
                    // title and no stream section; the comparison with empty() is by reference.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is appended after two line separators, e.g. title
                        // "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        // A non-zero streamStatus selects the online text; the remaining lines
                        // report listener counts, peak, maximum and bitrate from the info fields.
                        String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream items have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog opens at the top instead of at a scroll offset left
                    // over from an earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog cached for this id, and onPrepareDialog fills
                    // it from the fields set above.
                    showDialog(kTrackInfoDialog);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item: the title followed by artist, album and year in parentheses,
     * joined with commas, then the URI if the item allows sharing it; without a title only the URI
     * is used. Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)". A
     * null item still yields listening_to formatted with an empty string.
     */
    private String describeItem(final AudioItem item) {
        String theItem = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                // Build an extended description of the item
                String description = title;
                boolean hasArtist = false;
                final String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                final String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                final String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the description is the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                theItem = description;
                // The URI is appended after a single space, only when the item reports it as
                // shareable.
                if (item.isUriShareable()) {
                    if (theItem.length() > 0) {
                        theItem += " ";
                    }
                    theItem += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    theItem = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to resource, so its length is never the raw
        // description length.
        return getString(R.string.listening_to, theItem);
    }

    /**
     * Looks the label up on first use and caches it; onStop does not clear this cache, and the
     * text is skipped while the view cannot be found.
     */
    private void setTimeCurrent(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTimeCurrent, for the total-duration label.
     */
    private void setTimeTotal(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects playAt in the playlist, then, when the adapter yields an item and the service
     * exists, hands the playlist to the service and sends a play intent carrying the track index.
     * Without a service only the playlist index changes.
     */
    private void playTrackAt(int playAt) {
        if (playlist != null) {
            playlist.setCurrentIndex(playAt);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playAt);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playAt);
                startService(i);
                // Clearing the cached title view makes updateSeekBar look it up again and refresh
                // the title for the new track.
                trackTitleView = null;
                // If not yet bound, binds with the same intent and lets onServiceConnected update
                // the seek bar; if bound, updates it now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the
     * stopped-state checks still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the URL is known and differs from the last URL that failed; null gives false.
     * Example: lastBadHtml "u1" and html "u1" give false, so onPrepareDialog skips the fetch.
     */
    private boolean isNewBadHtml(final String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Handles type 1, 2 or 3 (ringtone, notification, alarm) for a playlist index. With storage
     * permission already held it calls setAsSound at once; otherwise it asks the user, using the
     * type as the request code so onRequestPermissionsResult can map the answer back.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for an explanation, a confirm dialog runs first, and only its
            // OK button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, which
                                        // matches the 1, 2 and 3 cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio194581.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later permission result cannot act on a stale
                                        // index.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button gives no click callback,
                                // so the cancel listener clears the pending request as well.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
                // We already have permission, so handle as normal
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this app's package
     * with request code 50. onActivityResult then checks the permission again and continues to
     * requestStoragePermission with the saved type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a valid index, not a live stream, and for
     * ringtones a phone radio. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the sound type; each failed check shows its own toast.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted here.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the message names the sound type through
                    // soundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of the set-ringtone service and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old local one: the service gets the new list if it
                // had none or held this one.
                boolean needToStart = ((audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));
                // Modes are read from preferences so the loaded playlist takes the user's saved
                // shuffle and repeat, not whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio194581_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service first, keeping its current track, then
                    // rebuilds the adapter and icons.
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted playlist back through the manager, which also makes it
                    // the manager's current playlist.
                    savePlaylist();
                    if (needToStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the bar now that the service may hold this playlist, and resumes
                    // blinking if it is paused on it.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    // If we're paused, start blinking now that we're bound to the service
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as LOADED, except that no save is requested here
                // (expandPlaylist already asks the manager to save) and the spinner stops.
                boolean needToStart = ((audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio194581_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needToStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no expanded playlist was returned, so the spinner does not keep
                // turning.
                stopRefreshing();
            } else if ("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name the enum does
                    // not contain.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion starts the spinner, so only an expansion error needs
                            // to stop it; load and save errors are ignored here.
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to newPlaylist first, so the matches check below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list matches, no index mapping is needed; if it is not even
                // isSameAs the new one, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URI. Example: a current item that moved from index 2 to 5
                    // yields 5.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copying the service's playback state lets the adapter draw the right play or
                // pause indicator for the current row.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over without any mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes an expander-built playlist as the manager's current one, then starts the manager
     * with the resource arrays for files, titles, descriptions and track types. The manager is
     * asked to save after expanding, and the result returns as PLAYLIST_EXPANDED or an ERROR
     * broadcast; meanwhile the refresh spinner turns.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194581_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194581/playlist_662325_661033_194581";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is used as the playlist id, the same id the resource-built playlist gets
        // in onCreate.
        expander.id = getClass().getName();

        Audio194581_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194581_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194581_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194581_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194581_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194581_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Mirrors the audio service's broadcasts in the controls; every broadcast is ignored while the
     * service plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position, and stops any blinking.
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
                    // onStop nulls the seek bar, so it is looked up again here before being reset.
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar also restarts the once-per-second progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Make sure the indicator beside the track is updated to match the new state
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a real title that is already showing
                // is replaced by an empty one; e.g. statusText "Song A" and new text "Song B" show
                // "".
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title slot; a missing message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist
     * isSameAs the local one; many UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null && playlist != null);
        if (result) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    /**
     * Creates the adapter on first use, passing this activity as context, context-menu listener
     * and click listener; later calls swap in the current playlist. Then it restores the saved
     * scroll row and starts any pending auto-play or reload.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194581));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListPosition, defaulting to 0 (the top) when nothing was saved.
            int tryToIndex = prefs.getInt(kListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(tryToIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts the track only when the service is stopped, or paused on a different
                // playlist, so audio that is already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Both flags are cleared whether or not playback was started, so the request is
                // not retried on the next refresh.
                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist index, which
     * onContextItemSelected reads back. Invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, final int item) {
        if (playlist != null) {
            if (playlist.isValidIndex(item)) {
                AudioItem audioItem = playlist.getItem(item);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, item, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the feature flag and a phone radio, matching the
                // check in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, item, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles all control-bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the playlist to the service and starts the current index, or index 0 if
            // there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(i);
                    eventName();
                    getString(R.string.Audio194581_activity_title);
                }
            } else if (id == R.id.pause) {
                // Pause and stop only forward the action to the service; the UI updates when the
                // state broadcast comes back.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, it moves to the previous track;
                // otherwise only the local index moves and the list redraws to move the highlight.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks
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
    }

    /**
     * Handles a context-menu choice: the item id is a playlist index and the group id selects the
     * action. Cases that break without acting still reach the shared return true at the end, so
     * only unknown groups and id -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(kGetTrackInfoDialog);
                        }
                    }
                    break;
                case 1:
                    // Setting a sound first needs the write-settings permission (requested if
                    // missing); the chain then continues to the storage permission and finally
                    // setAsSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Shares the described item as plain text through the system chooser, with toasts
                // when there is no playlist or no item.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        String textToShare = "";
                        if (playlist != null) {
                            final AudioItem selection = playlist.getItem(itemId);
                            if (selection != null) {
                                textToShare = describeItem(selection);
                                if (textToShare.length() == 0) {
                                    // We didn't get anything. Try the default track name.
                                    textToShare = getString(R.string.listening_to, TitleFormatter.format(this, sourceId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // For a downloadable, non-live item, builds a PendingIntent that plays this track
                // index in this playlist, with a nested PendingIntent that reloads the playlist
                // file. It then asks the cache to download the file and fire the play intent,
                // through the bound service or, if unbound, through a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep the two PendingIntents apart, because
                            // intents that differ only in extras would otherwise match the same
                            // PendingIntent.
                            int pendingIntentId = IdGenerator.next();
                            Playlist playlistContext = playlist;
                            String itemTitle = audioItem.title;
                            PendingIntent intent = null;
                            final Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (playlistContext != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", playlistContext.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194581_PlaylistManager.getPreferencePrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", itemTitle);
                            }
                            final Intent loadIntent = Audio194581_PlaylistManager.buildLoadIntent(this, "Audio194581_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                            intent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, intent);
                                } else {
                                    final Intent newIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    newIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                    newIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    newIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", intent);
                                    startService(newIntent);
                                }
                                eventName();
                                getString(R.string.Audio194581_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                // Downloads the file without auto-play, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups start playback of the chosen index.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    eventName();
                    getString(R.string.Audio194581_activity_title);
                    return true;
                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                // Stop has the same guard as pause: this playlist, current row.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                    break;
                // Rewinds a track. For the playing current track it seeks to 0 and also resets the
                // cached progress; for any other track it only resets the cached progress, which
                // needs a bound cache service. The list redraws when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // Make sure the indicator beside the track is updated to match the new state
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and buttons, restores dialog and refresh state from the bundle, reads the
     * auto-play request, then obtains the playlist: a manager load when expandable, a direct build
     * from resources otherwise, or nothing when a manager load is already running and its
     * broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194581_activity_title);
        // The control bar is inflated from a stub; NO_ID keeps the inflated layout's own root id,
        // and an inflate that returns null hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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
        // No null check here: the layout must contain the recycler, which every later step relies
        // on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was pending at save time; it
        // forces a fresh load below instead of accepting a cached playlist.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(kShowingTrackInfo);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(kLastBadHtml);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(kGettingTrackInfo);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(kTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(kTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(kTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(kTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(kStatusText);
            // Restores the title text as it was before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(kRefreshStarted);
            needRefreshAction = savedInstanceState.getBoolean(kNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(kAutoPlayTrack, -1);
            intent.getBooleanExtra(kFromNotification, false);
        }
        // Every fresh create starts with no pending reload; only the intent's auto-play track can
        // trigger playback.
        reloadPending = false;

        // A load already in progress must not be started twice; its broadcast will deliver the
        // playlist instead.
        if (!Audio194581_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194581_track_types, R.array.Audio194581_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a day-old cached playlist unless track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // For a playlist that is not expandable, it is built directly from the four
                // resource arrays, with the stored modes and the class name as id, and shown at
                // once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194581/playlist_662325_661033_194581";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio194581_track_files,
                        R.array.Audio194581_track_titles,
                        R.array.Audio194581_track_descriptions,
                        R.array.Audio194581_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the two flags are computed; after recreation the restored
                // values are kept. If the manager is expanding, the spinner is restarted.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio194581_track_types, R.array.Audio194581_track_files);
            }
            if (Audio194581_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no toolbar colour is given, so accent and inactive colours are taken from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The share item is shown as an icon action or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the shared helper, passing "none".
        return helper.isEnabled(this, "none");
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
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getString(R.string.Audio194581_activity_title);
    }

    /**
     * -1 means no title-bar colour: the control bar background is left as it is, but the theme
     * colours are still reapplied.
     */
    @Override
    protected final void applyToolbarColors(int titleBarColor, int menuItemColor) {
        if (titleBarColor != -1) {
            listBackgroundColor = titleBarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(listBackgroundColor);
            }
        }
        applyThemeColors(menuItemColor);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio194581_activity_title);
    }

    /**
     * Looks the seek bar up on each call. When the service plays this playlist it sets max,
     * position, times and title, starts the progress loop, and installs a listener that seeks on
     * user drags. Otherwise it disables the bar and resets buttons, times, title and row
     * indicators.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached yet, nothing is
                    // known, or it shows no_track, so a message already showing is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int newPos = audioService.getPosition();
                    final String time;
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        time = TimeFormatter.format(newPos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);

                    final int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    String totalString = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    setTimeTotal(totalString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The service is non-null here because isPlayingThisPlaylist returned true above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Make sure the indicator beside the track is updated to match the new state
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onyes, DialogInterface.OnCancelListener oncancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onyes)
                .setNegativeButton(android.R.string.cancel, onyes)
                .setOnCancelListener(oncancel)
                .create()
                .show();
    }

    /**
     * From API 23 the system write-settings permission must be granted explicitly; earlier
     * versions treat it as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * A device without a telephony manager counts as having a radio; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Maps a RingtoneManager type to its display name; every caller passes ringtone, notification
     * or alarm, and any other value throws.
     */
    private String soundTypeName(int type) {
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

    /**
     * Saves the first fully visible row (0 when there is none), plus the playlist's playback state
     * and current index. commit writes synchronously so the values exist before the activity can
     * be recreated.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int tryToIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (tryToIndex == RecyclerView.NO_POSITION) {
                tryToIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(kListIndex, tryToIndex);
                    if (playlist != null) {
                        editor.putString(kPlayerState, playlist.playbackState.name());
                        editor.putInt(kCurrentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This named file differs from the getPreferences file used for the
     * list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = getSharedPreferences(kPrefsName, 0);
        return result;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. If no mode comes from preferences,
     * it falls back to the playlist, then the service, then SEQUENTIAL. valueOf throws for a
     * stored name the enum does not contain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(kShuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(kRepeatModeKey, Playlist.RepeatMode.OFF.name()));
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
     * Empty or null text shows nothing; otherwise the single toast is created once and then only
     * its text changes.
     */
    private void showToast(final String toastString) {
        if (!TextUtils.isEmpty(toastString)) {
            if (toast == null) {
                toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
            } else {
                toast.setText(toastString);
            }
            toast.show();
        }
    }

    /**
     * The default label sits before SEQUENTIAL, so an unexpected mode falls through to the off
     * look. SHUFFLE only changes the tint and keeps the shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); // shuffle off
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when turned on, and then to the
     * service's playlist. The service list is reshuffled only if its order differs from the local
     * one, which avoids shuffling a shared list twice. The mode is then stored and an optional
     * toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String newMode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kShuffleModeKey, mode.name());
                editor.commit();
            }
        }
        if (newMode != null && newMode.length() > 0) {
            showToast(newMode);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat drawable, with inactive and accent tint respectively;
     * ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon and stores the mode;
     * menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newMode) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(kRepeatModeKey, mode.name());
                editor.commit();
            }
        }
        if (newMode != null && newMode.length() > 0) {
            showToast(newMode);
        }
    }

    /**
     * A request to show "playing" counts only if the service plays this playlist, so another
     * screen's playback shows the play button here. The two buttons are toggled opposite to each
     * other.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the accent colour is the toolbar theme's text colour; otherwise it is the given
     * colour. The inactive colour is the theme's secondary text colour, starting from the accent.
     * Transport controls and time labels get the accent, while shuffle and repeat get the inactive
     * tint until their icon updates retint them.
     */
    private void applyThemeColors(final int menuItemColor) {
        if (menuItemColor == -1) {
            int colorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
            }
        } else {
            accentColor = menuItemColor;
        }
        inactiveColor = accentColor;
        int colorAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorAttr), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Makes this playlist the manager's current one before starting the SAVE action, so the
     * manager writes this list to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.action.SAVE", null, this, Audio194581_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194581_playlist.json");
        Audio194581_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item, the flag stays true so onCreateOptionsMenu can start the spinner later;
     * with one, the spinner is shown and the flag cleared.
     */
    private void startRefreshing() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        }
    }

    /**
     * Removes the spinner view if the item exists and always clears the pending flag.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Stops the blinker only once the label is known, and makes it visible so a pause does not
     * leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Just do the normal thing
        super.onBackPressed();
    }

    /**
     * Saves the scroll row so refreshList can restore it when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Handles the options menu; items it does not handle go to super, and handled reports the
     * combined result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Jumping to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            // Repeat changes from the menu require a playlist and show no toast.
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
            case R.id.stop:
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Saves the scroll row before the expansion replaces the list, then expands again from
            // resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio194581_activity_title);
                handled = true;
                break;
            // Prefers the service's now-playing text plus a shareable URI; otherwise describes the
            // playlist's current item; if all are empty, uses the default title from sourceId.
            case R.id.share:
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title2 = audioService.getNowPlayingText();
                    // Don't include the dummy placeholder title
                    if (title2 != null && title2.length() > 0 && !title2.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title2);
                    }
                    final AudioItem selection = audioService.getCurrentItem();
                    if (selection != null && selection.isUriShareable()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += selection.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeItem(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    // We didn't get anything. Try the default track name.
                    textToShare = getString(R.string.listening_to, TitleFormatter.format(this, sourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being retained across a configuration change; onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, dialog contents and flags so onCreate can restore them. The
     * scroll offset is read from the live dialog and saved only while the dialog is showing;
     * otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(kGettingTrackInfo, pendingItem);
        }
        savedInstanceState.putString(kLastBadHtml, lastBadHtml);
        savedInstanceState.putBoolean(kShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(kTrackInfoScrollY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(kTrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(kTrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(kTrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(kTrackInfoYear, trackInfoYear);
        savedInstanceState.putString(kTrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(kTrackInfoDescription, trackInfoDescription);
        savedInstanceState.putBoolean(kRefreshStarted, refreshSpinning);
        savedInstanceState.putBoolean(kNeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(kPlaylistIsExpandable, playlistExpandable);
        savedInstanceState.putString(kStatusText, statusText);
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted and
     * a request is pending, the chain continues to storage; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestStoragePermission. An empty result
     * array, as from an interrupted request, counts as denied, and the pending state is cleared
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Cancels a running info fetch and stops the blinker before the activity goes away; clearing
     * audioService makes later callbacks skip service work.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Binds the audio service with the START action unless bound or binding, binds the cache
     * service, and registers the three receivers. The null checks prevent double registration
     * because onStop nulls them. updateSeekBar shows the unbound state until onServiceConnected
     * refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent i = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194581.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion, and SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194581_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters all receivers, each guarded by its flag or reference
     * so nothing is released twice.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio194581_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached views makes the next updateSeekBar and state broadcasts look them up
        // again, and nulling seekBar ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * For the info dialog, fills each section from the fields and hides heading, divider and text
     * when a value is empty. For the progress dialog, starts the fetch for pendingItem, or removes
     * the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case kTrackInfoDialog:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out; scrolling earlier would be limited by the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case kGetTrackInfoDialog:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    boolean isStream = item.type.isLiveStream();
                    // Live streams fetch a status page unless the URL is the last one that failed;
                    // files use an asset or remote metadata task.
                    if (isStream) {
                        String uri = item.uri;
                        if (isNewBadHtml(uri)) {
                            final HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onError(String url, int code) {
                                    // Error codes -1 and -3 record the URL as bad, so the next
                                    // info request for it shows the title at once without
                                    // fetching.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            final HtmlFetchTask task = new HtmlFetchTask(callbacks);
                            pendingTask = task;
                            task.execute(uri);
                        } else {
                            // A URL that already failed gets the empty info object, so the dialog
                            // shows only the title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Fills the info fields from the track metadata, clears the pending state
                        // and swaps the progress dialog for the info dialog.
                        final TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(kGetTrackInfoDialog);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                pendingTask = null;
                                showDialog(kTrackInfoDialog);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callbacks);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                final String folder = playlist != null ? playlist.folder : "Audio194581/playlist_662325_661033_194581";
                                // Asset paths are relative to the playlist folder, e.g. folder "F"
                                // and uri "a.mp3" give "F/a.mp3"; an empty or null folder leaves
                                // the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // handler then shows a dialog with only title and description.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(kGetTrackInfoDialog);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(kTrackInfoDialog);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its metadata read from its URI by the remote
                            // task.
                            final RemoteInfoTask task = new RemoteInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, as after a restore without an item, the progress
                    // dialog is removed in a posted runnable that runs after this preparation
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(kGetTrackInfoDialog);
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
     * Creates the dialog for an id once; showDialog reuses it until removeDialog discards it.
     * Closing the info dialog with OK or by cancelling clears showingTrackInfo, so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case kGetTrackInfoDialog:
                ProgressDialog pendingDialog = new ProgressDialog(this);
                pendingDialog.setMessage(getString(R.string.getting_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // but only when a task is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(kGetTrackInfoDialog);
                        }
                    }
                });
                dialog = pendingDialog;
                break;
            case kTrackInfoDialog:
                // A fresh content view is inflated for each new dialog, and the field is replaced
                // so onPrepareDialog and onSaveInstanceState read the current one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so the checks follow button changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The background loop reads this activity's playlist and both services directly through
         * this reference.
         */
        Audio194581 activity;

        CacheSyncTask(Audio194581 activity) {
            this.activity = activity;
        }

        /**
         * Walks every playlist item until cancelled and returns whether any cache entry changed.
         * With a service bound, it also syncs playing and paused states; without one, it only
         * checks pinned and downloaded files.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, fileExists stays false below, so every pinned item is
                // unpinned and every downloaded item reset to NONE.
                final boolean shouldKeepPinned = CacheSettings.isCacheEnabled();
                final boolean shouldDownloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    boolean changedAny = false;
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            // Items the cache does not report as ready are skipped for the file
                            // checks but can still get a playing state below.
                            if (activity.cacheService.isReady(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (shouldKeepPinned && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getFilePath(filePath);
                                            final File file = new File(fullPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    // A pinned entry whose file is gone is unpinned.
                                    if (!fileExists) {
                                        // If the file was manually deleted, remove this from the cache list
                                        activity.cacheService.setPinned(uri, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (shouldKeepPinned && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getFilePath(filePath);
                                            final File file = new File(fullPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    // A downloaded file that still exists is pinned; a missing one
                                    // drops back to NONE. Both count as a change.
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // If the file was manually deleted, remove this from the cache list
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable, non-live items start
                                // downloading here.
                                if (shouldDownloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A stale PLAYING or STREAMING mark is reset to STOPPED
                                        // unless the item is the current track of the playlist
                                        // being played.
                                        boolean shouldReset = (!isPlayingThis || !itemIsCurrent);
                                        if (shouldReset) {
                                            activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedAny = true;
                                        }
                                    }
                                }
                            }
                            // The current track of the playing playlist mirrors the service:
                            // PAUSED, or STREAMING versus PLAYING as the service reports; a
                            // stopped service changes nothing.
                            if (isPlayingThis && itemIsCurrent) {
                                boolean isPaused = false, isPlaying = false, isStreaming = false;
                                if (activity.audioService.isPlaying()) {
                                    isPlaying = true;
                                    isStreaming = activity.audioService.isStreaming();
                                } else if (activity.audioService.isPaused()) {
                                    isPaused = true;
                                }
                                if (isPaused) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedAny = true;
                                } else if (isPlaying) {
                                    if (isStreaming) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedAny = true;
                                }
                            }
                        }
                    }
                    return changedAny;
                } else {
                    // No service bound: only pinned and downloaded entries are checked against the
                    // files on disk.
                    boolean changedAny = false;
                    final int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (shouldKeepPinned && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getFilePath(filePath);
                                            final File file = new File(fullPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        // If the file was manually deleted, remove this from the cache list
                                        activity.cacheService.setPinned(uri, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (shouldKeepPinned && activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0) {
                                            String fullPath = activity.cacheService.getFilePath(filePath);
                                            final File file = new File(fullPath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // If the file was manually deleted, remove this from the cache list
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }
                            }
                        }
                    }
                    return changedAny;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean changedAny) {
            if (isCancelled()) {
                return;
            }
            if (changedAny && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
