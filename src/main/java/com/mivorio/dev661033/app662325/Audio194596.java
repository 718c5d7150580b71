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
 * Acts as the click listener for every control button and as the adapter's callback for row clicks
 * and row context menus, so each interface method is invoked by a view or adapter set up in
 * onCreate or updateList.
 */
public class Audio194596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for startActivityForResult to the system write-settings screen;
     * onActivityResult matches on it to resume a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve both as values of pendingRequest and as permission request codes, and
     * onRequestPermissionsResult maps each one back to its RingtoneManager type.
     */
    private static final int REQUEST_TO_SET_RINGTONE = 1;
    private static final int REQUEST_TO_SET_NOTIFICATION_TONE = 2;
    private static final int REQUEST_TO_SET_ALARM_TONE = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of a stored playlist when it
     * is loaded.
     */
    private static final long MILLIS_PER_DAY = 86400000L;
    /**
     * These are group IDs: onCreateItemMenu adds each entry with the action as its group and the
     * row position as its item ID, so onContextItemSelected switches on getGroupId and reads the
     * row from getItemId.
     */
    final static int MENU_SET_RINGTONE = 1;
    final static int MENU_SET_NOTIFICATION_TONE = 2;
    final static int MENU_SET_ALARM_TONE = 3;
    final private static int MENU_SHARE = 4;
    final static int MENU_SHOW_TRACK_INFO = 6;
    final static int MENU_DOWNLOAD = 11;
    final static int MENU_FILE_DOWNLOAD = 12;
    final static int MENU_CANCEL = 13;
    final static int MENU_PLAY = 14;
    final static int MENU_PLAY_SHORTCUT = 15;
    final static int MENU_PAUSE = 16;
    final static int MENU_STOP = 17;
    final static int MENU_RESET = 18;
    final static int MENU_DELETE = 19;

    /**
     * Dialog IDs for the managed showDialog/onCreateDialog/onPrepareDialog calls; they share
     * numbers with some menu constants but live in a separate namespace.
     */
    static final int TRACK_INFO_DLG = 2;
    static final int REFRESHING_DLG = 3;
    private static boolean initialized = true;
    /**
     * Shared helper created once when the class loads; shouldShowAds queries it.
     */
    private static MivorioActivity.ActivityHelper optionChecker;

    static {
        optionChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Background color of the controls bar, set only when applyToolbarColors receives a color
     * other than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * to a service that is no longer bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cache service binding; onStart binds only while it is false and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so its background loop stops once the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields hold exactly what the dialog shows, so onPrepareDialog can rebuild it
     * and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it when the progress dialog opens,
     * and it is saved as a parcelable so a fetch can start again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream-status fetch failed with code -3 or -1; isNewHtml returns false for it, so
     * the dialog opens without a new fetch and without a status section.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist has to be built by the manager service rather than inline; it gates
     * the refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the player service are available; it is
     * cleared after it fires.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists or when the menu
     * drops that item; startRefresh and stopRefresh put the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before refreshItem existed, so onCreateOptionsMenu
     * starts it once the item has been found.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item, which is only useful for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after syncing with the player it can be the same object the
     * service holds, so index and mode changes apply to both.
     */
    private Playlist currentPlaylist;
    private CacheCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Used only as the argument to TitleFormatter for the fallback share text.
     */
    int trackIndex = -1;
    /** Call to set ringtone permission request is stored here if the WRITE_EXTERNAL_STORAGE permission is not
     * granted. After the permission is granted, the request is completed with the row location stored here.
     */
    private int pendingRequest = -1;
    /**
     * Row position that goes with pendingRequest; -1 in both means no request is waiting.
     */
    private int pendingPosition = -1;
    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and texts; applyColors replaces it with the given color or with
     * the toolbar theme's text color when that attribute resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off, derived from primaryColor in
     * applyColors.
     */
    private int secondaryColor = -536870913;
    /**
     * bindRequested stops a second bindService call before the first connection arrives; onStop
     * clears both flags so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries in onCreateItemMenu and the matching actions
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item shows as an action with an icon; when false it is removed from the
     * menu.
     */
    private boolean shareInMenu = true;
    /**
     * Current phase of the elapsed-time blink; each timer tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once both the
     * playlist and the service are ready, then reset to -1 so it fires once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() can return null, which is why
            // the code below checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Brings the controls in line with whatever the service is already doing before the
            // playlists are reconciled.
            updatePlaybackUi();
            // The elapsed time blinks only while the service is paused on this activity's own
            // playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this activity's list
                // without starting playback.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays an equivalent list, the activity adopts the
                    // service's instance, so current index and playback state stay shared, and
                    // points the adapter at it as well.
                    if (currentPlaylist.isSameAs(oldPlaylist)) {
                        currentPlaylist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // An explicit track from the intent takes precedence over playFirstPending; both
                // are cleared so playback starts at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, not from the service's
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Passes the cache service two file names as soon as the binding is made.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194596_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Cache callbacks are dropped with the connection so nothing is kept for a
            // disconnected service.
            cacheCallbacks = null;
        }
    };

    // Toggles the elapsed time view on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTime and may still be null. For example,
            // with blinkOn false the tick hides the time and sets blinkOn to true, and the next
            // tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // Start playback progress display
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the chain of delayed posts; onStop sets seekBar to null, so the
            // loop stops once the activity is stopped.
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            // -1 means the service has no position; the bar is still set with it, and the progress
            // bar clamps it to its minimum, while the label reads "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // It re-posts itself every 1000 ms only while playing, so a pause or stop ends the
            // loop, and updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected String getActivityType() {
        // Type label reported to the base activity.
        return "Audio";
    }

    @Override
    public String[] getActivityClasses() {
        // Class names come from a shared string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio194596_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ads are shown when the shared helper reports option "none" as enabled for this activity.
        return optionChecker.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        // Layout containing the list, the controls stub and the ad container looked up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999",
     * the text becomes "Song (A, 1999)", followed by a space and the URI when the URI is
     * shareable, and the whole string then goes through the listening_to format.
     */
    private String formatNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Metadata in parentheses is added only if at least one of artist, album and year
                // is non-empty, joined with ", " in that order.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The URI is appended only when the track says it may be shared.
                if (track.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the URI alone is used, with no metadata and no shareability
                // check; a null track leaves nowPlaying empty before formatting.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager service loads the stored playlist file and reports the result as a broadcast
        // that PlaylistManagerReceiver handles; callers pass MILLIS_PER_DAY or 0 as the maximum
        // age.
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.action.LOAD", null, this, Audio194596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194596_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise
     * the name is resolved through the cache service and checked on disk.
     */
    private boolean isCachedFile(String filePath) {
        boolean fileExists = false;
        if (cacheService != null && filePath != null && filePath.length() > 0) {
            fileExists = new File(cacheService.getFilePath(filePath)).exists();
        }
        return fileExists;
    }

    // Fills the track info dialog fields from the track and its stream status
    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        // Compares by reference with the empty instance, so only that shared object counts as "no
        // info". Any other info adds a status block and the song title.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a stream title "Radio" and a current song "Tune", the title becomes "Radio", a
            // blank line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // The status block is one line each for online/offline, current and unique listeners,
            // peak, maximum and bitrate, joined by the system line separator.
            trackInfoShoutcast = getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newline + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared because neither the stream path nor the failed-asset
        // path has tag data; onPrepareDialog then hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Clears the task and pending item at once, since the fetch has finished, and posts the dialog
     * work to the handler so it runs on the UI thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a new one for the next fetch.
                    removeDialog(REFRESHING_DLG);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter position that is no longer valid, are ignored.
        if (position < 0) return;
        playTrack(position);
        eventName();
        getString(R.string.Audio194596_activity_title);
    }

    @Override
    protected void onPause() {
        // The scroll position and current track are stored on every pause, so updateList can
        // restore them later.
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * value reset the drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the local one; when
            // the two are the same object, the shuffle done above already counts.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back;
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Callers from the options menu pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses its own drawable. OFF, ALL_TRACKS and unknown values use the plain repeat
     * drawable, and only OFF and unknown values get secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        int color;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator, and stores
     * it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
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
     * Both buttons share one listener that tells them apart by the `which` argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String prompt,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setPlaying(boolean playing) {
        // The requested state counts only if the service is playing this activity's playlist, so
        // another list playing still shows the play button.
        playing = playing && isCurrentPlaylistPlaying();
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
     * False for null and for the URL whose last status fetch failed, so the caller skips the
     * network for that stream.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The request is stored first so the dialog callback and onRequestPermissionsResult can finish
     * it. There are three paths: a rationale dialog before asking, a direct permission request,
     * or, when already granted, setting the sound at once.
     */
    private void checkRingtonePermission(int request, int position) {
        pendingRequest = request;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The permission request code is pendingRequest, read when OK is
                                // tapped, so it stays one of the three REQUEST_TO_SET_* values.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result will be received in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio194596.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    default:
                                        // Refusing the rationale drops the stored request so a
                                        // later result cannot act on it.
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request); // Request the permission. The result will be received in onRequestPermissionsResult().
            }
        } else {
            // Any other request value falls through without action; in every case the stored
            // request is cleared afterwards.
            switch (request) {
                case REQUEST_TO_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_TO_SET_NOTIFICATION_TONE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_TO_SET_ALARM_TONE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Used on API 23 and up when the app may not yet write system settings. OK opens the system
     * screen for this package, and onActivityResult resumes with the stored request on return.
     */
    private void checkWriteSettings(int request, int position) {
        pendingRequest = request;
        pendingPosition = position;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The view is looked up once and cached; nothing is set if the layout has no total-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void applyToolbarColors(int color, int controlColor) {
        // -1 means no background color, in which case the bar keeps its current color while the
        // control tint is still applied.
        if (color != -1) {
            controlsColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(controlColor);
    }

    private void applyColors(int color) {
        // For -1 the primary color comes from the text color of the toolbar theme; if that theme
        // attribute is missing, primaryColor keeps its previous value.
        if (color == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context context = ThemeUtils.getThemedContext(this, attrId);
                color = ThemeUtils.getTextColor(context);
                this.primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary one and is replaced by the theme's
        // secondary text color derived from it, when the theme resolves.
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context context = ThemeUtils.getThemedContext(this, attrId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(context, primaryColor);
        }
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Adds nothing if there is no playlist or the row is invalid. The track-info entry needs a
     * track at that row, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) return;
        if (!currentPlaylist.isValidIndex(position)) return;
        AudioItem track = currentPlaylist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_SET_NOTIFICATION_TONE, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_SET_ALARM_TONE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the
     * storage-permission step for the stored request, and a refusal drops it. The result is always
     * passed to the base class as well.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingPosition != -1) {
                        checkRingtonePermission(pendingRequest, pendingPosition);
                    }
                } else {
                    pendingRequest = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item ID; -1 marks entries that did not come from a row.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Writing settings is checked before storage, so two separate grants may be
                    // needed before the sound is set.
                    if (canWriteSettings()) {
                        checkRingtonePermission(REQUEST_TO_SET_RINGTONE, position);
                    } else {
                        checkWriteSettings(REQUEST_TO_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_SET_NOTIFICATION_TONE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(REQUEST_TO_SET_NOTIFICATION_TONE, position);
                    } else {
                        checkWriteSettings(REQUEST_TO_SET_NOTIFICATION_TONE, position);
                    }
                    return true;
                }
                break;
            case MENU_SET_ALARM_TONE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(REQUEST_TO_SET_ALARM_TONE, position);
                    } else {
                        checkWriteSettings(REQUEST_TO_SET_ALARM_TONE, position);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    // A playlist row is required; formatNowPlaying always returns text through the
                    // listening_to format, and TitleFormatter gives a fallback based on
                    // trackIndex.
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Only stores the item and opens the progress dialog; onPrepareDialog then picks the
            // right fetch for the track type.
            case MENU_SHOW_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(REFRESHING_DLG);
                    }
                }
                break;
            case MENU_DOWNLOAD: {
                if (currentPlaylist != null) {
                    final AudioItem track = currentPlaylist.getItem(position);
                    // Only downloadable, non-live tracks qualify, so a stream never reaches the
                    // cache service.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system reuses a PendingIntent with the same intent and request
                        // code.
                        int id = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = track.title;
                        // The PLAY intent is wrapped in a PendingIntent and handed to the cache
                        // service, which can fire it after the download finishes to play this row
                        // from the same playlist.
                        Intent service = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                        service.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            service.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194596_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                        }
                        // A second PendingIntent to reload the stored playlist travels inside the
                        // play intent so the service can rebuild the list if needed.
                        Intent intent = Audio194596_PlaylistManager.createLoadIntent(this, "Audio194596_playlist.json");
                        service.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        PendingIntent pi = PendingIntent.getService(this, id, service, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                        // attached.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, pi);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }
                        eventName();
                        getString(R.string.Audio194596_activity_title);
                        return true;
                    }
                }
                break;
            }
            case MENU_FILE_DOWNLOAD: {
                if (currentPlaylist != null) {
                    final AudioItem track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same as the download above but without autoplay, so the file is only
                        // stored.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case MENU_CANCEL: {
                if (currentPlaylist != null) {
                    // Cancelling needs a bound cache service; without one the menu entry is
                    // consumed with no effect.
                    if (cacheService != null) {
                        final AudioItem track = currentPlaylist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_PLAY_SHORTCUT: {
                playTrack(position);
                eventName();
                getString(R.string.Audio194596_activity_title);
                return true;
            }
            case MENU_PAUSE: {
                if (audioService != null && currentPlaylist != null) {
                    // Pause applies only if the service plays this playlist and the row is its
                    // current track.
                    boolean selected = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    if (selected) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case MENU_STOP: {
                if (audioService != null && currentPlaylist != null) {
                    boolean selected = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    if (selected) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case MENU_RESET: {
                if (audioService != null && currentPlaylist != null) {
                    // The selected track is rewound in the player; in both branches the stored
                    // progress for the row's URI is reset to 0 when the cache service is bound,
                    // and the list is redrawn.
                    boolean selected = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    boolean resetCache = false;
                    if (selected) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(currentPlaylist.getUri(position), 0);
                        }
                        resetCache = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(currentPlaylist.getUri(position), 0);
                            resetCache = true;
                        }
                    }
                    if (resetCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_DELETE: {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(position);
                    if (track != null) {
                        // Deletion goes straight to the bound cache service, or as a DELETE intent
                        // when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out without acting still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager delivers only within this process; onStart registers the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194596_activity_title);
        // The controls stub is inflated in place; NO_ID as the inflated ID lets the inflated root
        // keep its own ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, which lets RecyclerView skip relayout of the
        // list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        // On recreation the dialog fields and flags come back from onSaveInstanceState; a pending
        // item or an open dialog marks track info as pending, which affects the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The previous title is shown again right away rather than waiting for the service.
            if (statusText != null) setTrackTitle(statusText);
            // Stored under StartProgressWhenActionReady; onCreateOptionsMenu uses it to restart
            // the spinner.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is idle, an expandable playlist is loaded in the background, and a
        // plain one is built here from the title, file, description and type arrays and shown at
        // once.
        if (!Audio194596_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194596_track_types, R.array.Audio194596_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload at once while track info is shown or pending
                long maxAge = !showingTrackInfo && !trackInfoPending ? MILLIS_PER_DAY : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio194596/playlist_662325_661033_194596";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio194596_track_files,
                        R.array.Audio194596_track_titles,
                        R.array.Audio194596_track_descriptions,
                        R.array.Audio194596_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist ID, the same ID expandPlaylist uses.
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                updateList();
            }
        } else {
            // While the manager is busy, fresh starts recompute the expandable flag and
            // recreations keep the restored one; an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194596_track_types, R.array.Audio194596_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio194596_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar theme colors for every control.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case TRACK_INFO_DLG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case REFRESHING_DLG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the item; without a task
                        // the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(REFRESHING_DLG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DLG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows a placeholder string instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section's heading, divider and text are shown or hidden together
                // depending on whether its field is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's layout pass;
                        // it only happens when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == REFRESHING_DLG) {
            // Live streams get a status fetch unless their URL failed before; other tracks get
            // tags read from an asset or from the remote file.
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (!isNewHtml(track.uri)) {
                        // A URL that failed before opens the dialog at once with the empty info,
                        // which fillTrackInfo treats as having no status.
                        showTrackInfo(track, ShoutcastInfo.empty());
                    } else {
                        pendingItem = track;
                        HtmlFetchTask.ResultCallback onShoutcastInfo = new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            // onError only records the URL; it does not close the progress dialog.
                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the url; all other errors are ignored.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(onShoutcastInfo);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                } else {
                    pendingItem = track;
                    TrackInfoListener onTrackInfo = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Fields are copied into finals so the posted runnable can use them.
                            final String artist = info.artist, album = info.album, year = info.year;
                            // State is cleared here and the UI work is posted to the handler.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(REFRESHING_DLG);
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DLG);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager under the playlist folder:
                    // folder "F" and URI "a.mp3" give "F/a.mp3"; an empty folder leaves the URI
                    // alone.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(onTrackInfo);
                        trackInfoTask = task;
                        try {
                            String assetPath = track.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio194596/playlist_662325_661033_194596";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(REFRESHING_DLG);
                                        fillTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DLG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their URI by a background task.
                        RemoteInfoTask task = new RemoteInfoTask(onTrackInfo);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no item to fetch, for example after recreation without a pending fetch, the
                // progress dialog is removed in a posted runnable so it closes after being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(REFRESHING_DLG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with an icon when shareInMenu is set, and removed
        // otherwise.
        if (shareInMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable; a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices need a loaded playlist; without one they are left for the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so the base class also receives the item
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // string, and a shareable URI is appended. Without a service track, the playlist's
                // current item is formatted instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem track = currentPlaylist.getCurrentItem();
                        nowPlaying = formatNowPlaying(track);
                    }
                }
                // An empty result falls back to a title derived from trackIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio194596_activity_title);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Unhandled items go to the base class, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item follows the stored shuffle mode, with anything other than
        // SEQUENTIAL checking "on".
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                // Repeat defaults to the "off" item unless the stored mode is ONE_TRACK or
                // ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItem = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingPosition, stored before the request was made; the sound is set
        // only if the first result is a grant.
        switch (requestCode) {
            case REQUEST_TO_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_TO_SET_NOTIFICATION_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_TO_SET_ALARM_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared whatever the outcome, including requests passed to the
        // base class.
        pendingRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; the manager's stored status decides
        // whether to expand again or reload a list up to a day old.
        if (!playlistExpandable) return;
        AdManager.resume();
        PlaylistStatus status = Audio194596_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(MILLIS_PER_DAY);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is retained; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is stored so onCreate can count track info as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys match the reads in onCreate; changing one side alone loses that value on
        // recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this activity's playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio194596_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to it as actions; otherwise
            // only the local selection moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the stored mode and confirms it with a
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not open a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink timer so its ticks end with the activity.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound with a START intent; bindRequested blocks another bind until onStop
        // resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and removed in onStop, so the
        // null checks keep them from being registered twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls with whatever service state is known at this point.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio194596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task before unbinding keeps its loop from using the cache service
        // afterwards.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; audioService itself is not
        // cleared.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // View references are dropped so they are looked up again later; a null seekBar also stops
        // the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the new list goes to the player if
                // the service has no playlist or its playlist matched the old one.
                boolean syncPlayer = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        if (oldPlaylist.isSameAs(currentPlaylist)) {
                            syncPlayer = true;
                        }
                    } else {
                        syncPlayer = true;
                    }
                }
                // The stored repeat and shuffle modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio194596_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // restorePlaylistState also hands the list to the service, keeping its current
                    // track where it can.
                    restorePlaylistState(currentPlaylist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, with the modes applied.
                    savePlaylist();
                    if (syncPlayer) {
                        // syncPlayer can only be true when audioService was non-null above.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, the blink resumes if the service is paused on this
                    // playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no stored playlist could be loaded, it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but the list is not saved here or redrawn in the
                // controls, and the spinner is stopped even when no playlist came back.
                boolean syncPlayer = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        if (oldPlaylist.isSameAs(currentPlaylist)) {
                            syncPlayer = true;
                        }
                    } else {
                        syncPlayer = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio194596_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    restorePlaylistState(currentPlaylist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlayer) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant, since valueOf throws
                    // for unknown names; only an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player event is ignored unless the service is playing this activity's
            // playlist.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        clearProgressUi();
                        setPlaying(false);
                        stopBlink();
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title comes from the service, the pause button is shown
                    // and the progress is reset.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlaying(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlaying(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlaying(false);
                        startBlink();
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks reported by the service move the bar and the elapsed time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while stopped blanks the title,
                // unless it already reads no_track.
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
                // Player errors replace the title with the message.
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void updateList() {
        if (recyclerView == null) return;
        // The adapter is created once and then only handed the new playlist, so its listeners stay
        // in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio194596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        final String LIST_INDEX = "listIndex";
        // The scroll position saved by saveListPosition is restored from this activity's private
        // preferences, with 0 as the default.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean syncPlayer = currentPlaylist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so playback starts if the service is stopped, or paused on a
                // different list; for example, paused on this same list, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !syncPlayer) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean syncPlayer = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !syncPlayer) {
                    playTrack(0);
                }
            } else {
                // Without a one-shot request the method returns here and leaves playFirstPending
                // untouched.
                return;
            }
            playFirstPending = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;
        // -1 when no row is fully visible, stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor p = preferences.edit();
            if (p != null) {
                final String LIST_INDEX = "listIndex";
                p.putInt(LIST_INDEX, listIndex);
                if (currentPlaylist != null) {
                    // The playback state and current track are stored next to the scroll position.
                    p.putString("playerState", currentPlaylist.playbackState.name());
                    p.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                p.commit();
            }
        }
    }

    /**
     * A named preferences file shared across activities for the shuffle and repeat modes, separate
     * from the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the playlist to the player, keeping its current track where possible
    private void restorePlaylistState(Playlist playlist) {
        // Does nothing without a service or a playlist.
        if (audioService == null || playlist == null) return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match the current one, it must at least be
            // equivalent to the new list, or the method returns without handing it over.
            if (!oldPlaylist.matches(currentPlaylist)) {
                if (!oldPlaylist.isSameAs(playlist)) return;
                int index = oldPlaylist.getCurrentIndex();
                // If the old list has no valid current track, or it differs from the track the
                // service holds, the service's track is searched for in the new list, first as an
                // item and then by URI.
                if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem oldItem = audioService.getCurrentItem();
                    if (oldItem != null) {
                        index = playlist.indexOf(oldItem);
                        if (index == -1) index = playlist.indexOfUri(oldItem.uri);
                    } else {
                        index = -1;
                    }
                }
                // An index of -1, or one that is out of range, leaves the new list's current index
                // unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state.
            playlist.playbackState = audioService.getState();
        }
        // Reached whenever the early return above is not taken, including when the service had no
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    private void showToast(String message) {
        // Empty and null messages are skipped.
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
     * True only when the service exists and holds a playlist equivalent to the one shown.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * callers pass only those three.
     */
    private String typeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setAsSound(int position, final int ringtoneType) {
        // Requires mounted external storage; otherwise a message names the requested sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams cannot be used as sounds and are rejected with a message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds work
                    // on any device.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist's folder and the type, and
                        // reports through the broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant from API 23 on; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // returns false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefresh() {
        boolean waitForAction;
        // With a menu item, the spinner is shown now and nothing is deferred; without one,
        // refreshing is set so onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            waitForAction = false;
        } else {
            waitForAction = true;
        }
        refreshing = waitForAction;
    }

    private void stopRefresh() {
        // Removes the spinner if the item exists and clears any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshing = false;
    }

    @Override
    public void loadAds() {
        // The banner is placed again in the content layout each time ads load.
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String eventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager receives an empty list built with the current modes and ID, plus the four
        // resource array IDs and the file name, and is told to save after expanding; it answers
        // with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194596_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194596/playlist_662325_661033_194596";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio194596_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194596_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194596_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194596_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194596_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194596_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error stops it.
        startRefresh();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194596.PlaylistManager.action.SAVE", null, this, Audio194596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194596_playlist.json");
        // The list is handed over through a static setter before the intent is sent, so the
        // service finds it when it handles SAVE.
        Audio194596_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlaybackUi() {
        // The bar is looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet or the current
                    // text is unset or no_track, so an error message already shown stays.
                    if ((trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    // A duration of -1 shows as "0:00".
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop; progressRunnable stops itself
                        // when playback stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist; the
                // elapsed-time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) return;
                        if (audioService == null) return;
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlaying(audioService.isPlaying());
            } else {
                // When the service is not playing this list, every control is reset to its idle
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlaying(false);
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
     * The stored preference is read first with SEQUENTIAL as the default; valueOf never returns
     * null, so the fallbacks apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // The timer is stopped only once the time view is known, so the view is always left
            // visible afterwards.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearProgressUi() {
        // The bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void playTrack(int trackIndex) {
        // The row becomes the local current track even when the service is missing and nothing
        // plays.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; a null adapter or item means no play intent is sent.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view lets updatePlaybackUi treat the title as unset and
            // take the new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Runs off the UI thread to bring each track's cache entry in line with the cache settings and
     * the player state, and returns whether any entry changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both settings are read once for the whole pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean inSync = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with an empty item
                    // instead of the service's track.
                    AudioItem currentItem = inSync ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks for cancellation on each track so onStop can end it early.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track == null) continue;
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (cacheService.isReady(url)) {
                            CacheItem item = cacheService.getItem(url);
                            // A pinned entry is unpinned when caching is off or its file no longer
                            // exists on disk.
                            if (item.pinned) {
                                if (!keepCached || !isCachedFile(item.fileName)) {
                                    cacheService.setPinned(url, false);
                                    needUpdate = true;
                                }
                            } else {
                                // An unpinned downloaded entry is pinned if caching is on and the
                                // file exists, and reset to NONE otherwise.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(item.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued entries are downloaded only with auto-download on and only
                            // for downloadable, non-live tracks.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    cacheService.downloadFile(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!inSync || !isCurrent) {
                                    cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // The service's current track is marked streaming, playing or paused from
                        // the service's state, whether or not its cache entry is ready.
                        if (inSync && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;
                            } else if (audioService.isPaused()) {
                                cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service only pinning is reconciled, since no track can be
                    // identified as current.
                    int count = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track == null) continue;
                        String url = track.uri;
                        if (cacheService.isReady(url)) {
                            CacheItem item = cacheService.getItem(url);
                            if (item.pinned) {
                                if (!keepCached || !isCachedFile(item.fileName)) {
                                    cacheService.setPinned(url, false);
                                    needUpdate = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(item.fileName)) {
                                        cacheService.setPinned(url, true);
                                    } else {
                                        cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox the result.
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object needUpdate) {
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if ((Boolean) needUpdate) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
