/*
 * Plays a playlist of audio tracks through a bound AudioService and mirrors its state in a seek
 * bar, time labels, a title line and play/pause buttons. It also offers per-track context actions
 * for sharing, cache downloads, track information and setting system sounds. The playlist is
 * either built at once from resource arrays or, when it is expandable, requested from the
 * Audio194607_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into a
 * new playlist that is handed to the player. onStart binds the player and cache services and
 * registers three receivers, and onStop saves the playlist and undoes all of that, so code that
 * needs a service checks audioService and audioCacheService for null first. Shuffle and repeat
 * choices are kept in shared preferences and pushed to both the local and the service playlist,
 * while setting a sound runs a chain of write-settings and storage permission steps that carries
 * the pending action in pendingRequest and pendingItemIndex.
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
import android.text.format.DateUtils;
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
 * An activity for playing audio files from a playlist of URLs or assets
 * included in the app.
 */
public class Audio194607 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it, with
     * the key "none", whether ads are enabled for this screen.
     */
    private static MivorioActivity.ActivityHelper interstitialHelper
        = new MivorioActivity.ActivityHelper();
    /**
     * Set by applyToolbarColors whenever it receives a real background colour (anything but -1),
     * and then painted onto the music_controls layout.
     */
    private int toolbarColor;


    /**
     * Get a label for the track that the user is listening to
     * @param item The track to use
     * @return A formatted label
     */
    private String buildTrackLabel(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a uri, so in that case the
        // listening_to string is formatted with an empty text.
        String text = "";

        // With a title, builds "title (album, artist, year)" from only the non-empty parts, joined
        // by ", "; for example title "Song", empty album, artist "Ann" and year "1999" go through
        // the else branch and give "Song (Ann, 1999)".
        if ((item != null)
            && (item.title != null)
            && (item.title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean displayAlbum = ((album != null) && (album.length() > 0));
            boolean displayArtist = ((artist != null) && (artist.length() > 0));
            boolean displayYear = ((year != null) && (year.length() > 0));

            text = item.title;

            // The parentheses are added only when at least one of album, artist or year is
            // present, so a bare title stays as it is, with no empty "()".
            if (displayAlbum || displayArtist || displayYear) {
                text += " (";

                if (displayAlbum) {
                    text += album;

                    if (displayArtist) {
                        text += ", " + artist;
                    }

                    if (displayYear) {
                        text += ", " + year;
                    }
                } else {
                    if (displayArtist) {
                        text += artist;

                        if (displayYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (displayYear) {
                            text += year;
                        }
                    }
                }

                text += ")";
            }

            // Items that report a shareable uri get the uri appended after a space, so a shared
            // label carries a link to the track.
            if (item.isUriShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += item.uri;
            }
        } else {
            // Without a title, the raw uri is the whole label, provided it is non-empty.
            if ((item != null)
                && (item.uri != null)
                && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        // The assembled text fills the listening_to format string; both share paths use this
        // result as the EXTRA_TEXT of an ACTION_SEND intent.
        return getString(R.string.listening_to, text);
    }


    /**
     * Request that the playlist be loaded from disk
     * @param maxAgeMs the maximum allowed age of the playlist data
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        // Asks the playlist manager service to load the saved JSON playlist, no older than
        // maxAgeMs; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver expands the playlist in the second case.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.LOAD",
            null, this, Audio194607_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194607_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so every use checks it for null and most playback commands are sent as intents
     * built from its action names.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; when it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents.
     */
    private AudioCacheService audioCacheService;
    private CacheCallbacks cacheHelper;
    /**
     * Cancelled with interruption and cleared in onStop, so a running cache sync stops when the
     * activity leaves the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The activity's own playlist; it is replaced on load and expand broadcasts and compared with
     * the service's playlist through isSameAs to decide whether the controls act on the service or
     * only move the local cursor.
     */
    private Playlist playlist;
    /**
     * Passed to TitleFormatter.format to build a fallback share label when no other label text can
     * be found; it starts at -1.
     */
    int currentIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The view fields below are looked up lazily with findViewById; onStop clears seekBar and
     * trackTitleView so they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused by showToast, so quickly repeated mode changes replace the visible
     * message instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces this value when the toolbar theme resolves or an explicit text
     * colour is passed; it colours the main controls and the "on" states of the mode indicators.
     */
    private int normalColor = -536870913;
    /**
     * Starts equal to normalColor in applyThemeColors and becomes the theme's secondary text
     * colour; the shuffle and repeat indicators use it for their "off" states.
     */
    private int accentColor = -536870913;
    private View trackInfoView;
    /**
     * serviceBound turns true only once the connection callback runs, while serviceBinding marks a
     * bind already requested, so onStart does not issue a second bindService call while the first
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Guards the cache service bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Read before it is flipped on each blinker tick, so the current time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /** The object used to toggle the current time visibility */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick does nothing until the time view has been looked up; otherwise it applies
            // the current blink phase and inverts it, so the time flashes while playback is paused
            // until startTitleBlink stops the timer and shows the label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                    : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second only while the service reports isPlaying, because it reposts
            // itself at the end; updateSeekBar starts the chain and a pause or stop simply ends
            // it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position, so the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reposting through the seek bar ties the loop to that view's message queue;
                    // once playback stops, no repost happens and the chain ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio194607.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the
            // later null checks cover the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing right away makes the controls show a service that may already be playing
            // or paused from an earlier visit.
            updateSeekBar();

            // A service paused on this same playlist starts the time label blinking, matching what
            // the Paused broadcast would do.
            if ((audioService != null) && isPlayingThisPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkCurrentTime();
            }

            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share the current index and state; a service
            // with no or an empty playlist is given ours, and a service playing some other
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off keep the hand-over itself from starting
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so row highlights
                            // follow the service's current track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AUTO_PLAY_TRACK extra wins over needsListRefresh,
                // which would play track 0; both are cleared so the automatic start happens only
                // once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsListRefresh = false;
                } else if (needsListRefresh) {
                    playTrackAt(0);
                    needsListRefresh = false;
                }
            }

            // Shuffle and repeat indicators are redrawn here because their modes can fall back to
            // values read from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once connected, the cache service is told which data file to use and asked to
            // preload this activity's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194607_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHelper is dropped along with the connection.
            cacheHelper = null;
        }
    };

    /**
     * The trackInfo fields hold what the track info dialog shows; onSaveInstanceState and onCreate
     * carry them across recreation so a reopened dialog keeps its text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track information is being fetched; it is saved as a parcelable, and on
     * restore it makes onCreate treat the dialog as still showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; the retrieval dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity, so task callbacks post their dialog changes through it to the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Local broadcasts are used for all three receivers, so only this app's senders reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /** The player state change receiver */
    private AudioServiceReceiver audioReceiver;

    /** the manager change receiver */
    private PlaylistManagerReceiver playlistReceiver;

    /** The ringtone set receiver */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which context menu entries onCreateItemMenu adds and whether
     * onContextItemSelected acts on them; with these values only share is offered among the sound
     * and share actions.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Declared volatile so a write from a task callback is seen by other threads; it holds the URL
     * of the last stream whose info fetch ended with code -1 or -3, and differsFromLastHtml uses
     * it to skip fetching that URL again.
     */
    private volatile String lastBadHtml;

    /** A flag showing whether the playlist can be expanded */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or playlist refresh starts track 0 on a stopped service;
     * onCreate clears it, and each path that acts on it clears it again.
     */
    private boolean needsListRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * The track index from the AUTO_PLAY_TRACK extra, or -1 for none; it is consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** A flag showing if the refresh action is needed */
    private boolean needRefreshAction;

    /** The action/toolbar item used to show playlist status */
    private MenuItem refreshMenuItem;

    /** A flag set when we want to start a progress indicator when the action
     * for it becomes ready.
     */
    private boolean refreshProgressShown;

    /** A flag showing if the track information dialog is currently
     * displayed.
     */
    boolean showingTrackInfo;

    /** A persistent label which shows the status of the current player, or an
     * error description.
     */
    private String statusText;

    /** A handler for when the user long-taps a track title */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action code and the track index as its item id,
        // which is how onContextItemSelected decodes the choice: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                // A null item still gets the sound and share entries, just with a generic header
                // and no track info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // group 6: track info
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, because a device without telephony
                // has no incoming calls to ring for.
                if (ringtoneEnabled && hasPhoneRadio()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Get the class names of the app's activities
     */
    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource rather than from code.
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }


    /**
     * Return the activity type name.
     *
     * @return The activity type name
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    /**
     * Callback for when a list item is clicked.
     *
     * @param index list index that was clicked
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a click on no row, are ignored; any other index goes straight
        // to playTrackAt.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getString(R.string.Audio194607_activity_title);
    }


    /**
     * Get the current activity's title.
     *
     * @return The activity's title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194607_activity_title);
    }


    /**
     * Query the activity helper for this activity
     */
    @Override
    protected final boolean shouldShowAds() {
        // The decision rests entirely on the shared static helper, so every instance of this
        // activity answers the same way.
        return interstitialHelper.isEnabled(this, "none");
    }

    /**
     * Set content view
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Set up the advertisement layout
     */
    @Override
    public final void loadAds() {
        // The base class loads its ads first, then the banner is placed into contentAdLayout.
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout)
            findViewById(R.id.contentAdLayout));
    }


    /**
     * Get the result of the write settings screen
     *
     * @param requestCode request codes we've sent
     * @param resultCode  flag indicating results
     * @param data        additional data; ignored
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Coming back from the system write-settings screen, the result code is not trusted;
        // canWriteSettings is checked again, and if access was granted the chain continues with
        // the storage permission step for the remembered action and track.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequest != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequest, pendingItemIndex);
                }
            } else {
                // Without the grant, the pending action is dropped so a later permission result
                // cannot act on it.
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Handle system back request
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handler for clicks on buttons
     *
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this activity's playlist every time, so pressing play takes
            // the service over from whatever list it held; the track index is the playlist's
            // current index, or 0 without a playlist, and the player type extra is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio194607_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next mirrors previous; the local advance is tagged MANUAL, and playlist.advance
                // may act on that reason.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the persisted mode, not the playlist field, so the button
                // follows what the preferences say; it flips between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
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
    }


    /**
     * Handler for when a context menu item is selected.
     *
     * @return true if the event was handled, false if it should still be
     * handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action, as set up by
        // onCreateItemMenu; an item id of -1 goes to the base class unread.
        int index = menuItem.getItemId();

        if (index != -1) {
            int id = menuItem.getGroupId();

            // Group 6 (track info) is handled in the else branch below; every other group goes
            // through this switch.
            if (id != 6) {
                switch (id) {
                    // For each sound type, a device that can already write settings goes straight
                    // to the storage permission step; otherwise the user is first sent to the
                    // system write-settings screen. A disabled feature breaks out of the switch
                    // and the method still returns true at its end.
                    case 1:
                        // ringtone
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                            }

                            return true;
                        }

                        break;

                    case 2:
                        // notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION,
                                    index);
                            }

                            return true;
                        }

                        break;

                    case 3:
                        // alarm sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                            }

                            return true;
                        }

                        break;

                    case 4:
                        // share
                        if (shareEnabled) {
                            // Share builds a text intent from the track label; when the label is
                            // empty, a generic title from TitleFormatter is used instead.
                            Intent sendIntent = null;

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);

                                if (item != null) {
                                    String label = buildTrackLabel(item);

                                    if (label.length() == 0) {
                                        label = getString(R.string.listening_to, TitleFormatter.format(this,
                                            currentIndex));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }

                        break;

                    // Download-then-play wraps a PLAY intent for this track in a PendingIntent
                    // that the cache service fires after the download; the intent carries the
                    // playlist id, the playlist manager's action prefix, the title and a second
                    // PendingIntent that reloads the playlist file.
                    case 11:
                        // download to the cache, then play
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if ((item != null) && item.isDownloadable()
                                && !item.type.isLiveStream()) {
                                // Both PendingIntents take fresh request codes from IdGenerator,
                                // so they are not merged with earlier PendingIntents whose intents
                                // compare equal.
                                int notificationId = IdGenerator.next();
                                Playlist list = playlist;
                                String title = item.title;

                                Intent playIntent =
                                    new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                                if (list != null) {
                                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
                                        list.id);
                                }

                                playIntent.
                                    putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio194607_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio194607_PlaylistManager.createLoadIntent(
                                    this, "Audio194607_playlist.json");
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent resultPendingIntent =
                                    PendingIntent.getService(this, notificationId, playIntent, 0);

                                if (resultPendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // service is started with a DOWNLOAD intent that carries the
                                    // same autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true,
                                            resultPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                            "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI",
                                            item.uri);
                                        downloadIntent.
                                            putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                        downloadIntent.
                                            putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
                                                resultPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio194607_activity_title);
                                    return true;
                                }

                                // Reached only when the PendingIntent could not be created; the
                                // error toast is shown and the event still counts as handled.
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }

                        break;

                    // Plain download uses the same eligibility rules as download-then-play but
                    // asks for no automatic playback.
                    case 12:
                        // download to the cache
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri);
                                    return true;
                                }

                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI",
                                    item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }

                        break;

                    // Cancelling a download needs the bound cache service; without it the case
                    // falls through to the final return.
                    case 13:
                        // cancel the download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }

                        break;

                    // Groups 14 and 15 both just play the chosen track.
                    case 14:
                    case 15:
                        playTrackAt(index);
                        getEventName();
                        getString(R.string.Audio194607_activity_title);
                        return true;

                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so a menu opened on another row cannot pause
                    // unrelated playback.
                    case 16:
                        // pause
                        if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }

                        break;

                    case 17:
                        // stop
                        if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }

                        break;

                    // Resetting progress seeks the player back to 0 when the row is the current
                    // track of the service's playlist, and clears the cached progress for that uri
                    // whenever the cache service is bound; the list is redrawn only if something
                    // changed.
                    case 18:
                        // reset the playback progress
                        if ((audioService != null) && (playlist != null)) {
                            boolean updateCache = false;

                            if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(index), 0);
                                }

                                updateCache = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                                updateCache = true;
                            }

                            if (updateCache) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }

                        break;

                    // Deleting a cached file calls the bound service directly or starts it with a
                    // DELETE intent for the item's uri.
                    case 19:
                        // delete the cached file
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                    return true;
                                }

                                Intent deleteIntent =
                                    new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                startService(deleteIntent);

                                return true;
                            }
                        }

                        break;

                    // Unknown groups are left to the base class.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // The item is stashed in pendingTrackItem and the retrieval dialog is shown;
                // onPrepareDialog for that dialog starts the actual fetch.
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                }
            }

            // Every index other than -1 ends here, so a handled-but-disabled action also reports
            // true.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }


    /**
     * Handler for when the activity is created the first time
     *
     * @param savedInstanceState If the activity is being restarted, this Bundle
     *                           contains the most recent data. Otherwise,
     *                           it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194607_activity_title);

        // The controls are inflated from a stub; NO_ID leaves the inflated layout's own id in
        // place, and a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play, pause, previous, next, shuffle and repeat buttons all route to this activity's
        // onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed-size RecyclerView skips re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager
                = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo;

        // On recreation the dialog and refresh state come back from the bundle; a pending track
        // item counts as a showing dialog so the playlist load below passes 0 instead of a day as
        // its maximum age.
        if (savedInstanceState != null) {
            wasShowingTrackInfo =
                 savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem =
                (AudioItem) savedInstanceState.getParcelable(
                    STATE_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                 STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // A restored status text is written back into the title view, so an error or no-track
            // message survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean(
                    STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no automatic start was requested.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        needsListRefresh = false;

        // Nothing is started while the manager is already expanding; otherwise an expandable
        // playlist is loaded through the manager with a refresh action in the menu, and a fixed
        // one is built here at once.
        if (!Audio194607_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194607_track_types,
                R.array.Audio194607_track_files);

            // Only show the refresh action if the playlist is expandable,
            // otherwise, we don't need it.
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a normal launch passes DateUtils.DAY_IN_MILLIS, while a launch that
                // restores an open or pending track info dialog passes 0.
                requestPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo
                    ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed playlist comes from four parallel resource arrays of files, titles,
                // descriptions and types, with the persisted shuffle and repeat modes and the
                // class name as its id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194607/playlist_662325_661033_194607";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio194607_track_files,
                    R.array.Audio194607_track_titles,
                    R.array.Audio194607_track_descriptions,
                    R.array.Audio194607_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();

                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // During a running expansion, the flags are recomputed only on a fresh start because
            // restored state already holds them; an ongoing load shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio194607_track_types,
                    R.array.Audio194607_track_files);
            }

            if (Audio194607_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // volume button slider
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // A null display leaves the rotation at -1.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The two dialog ids are used with the managed showDialog API.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_RETRIEVAL_DIALOG = 3;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY
        = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION
        = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE
        = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * These request codes match context menu groups 1 to 3 and travel through requestPermissions,
     * so onRequestPermissionsResult can map a result back to the sound type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * The pending sound action and track index survive the trip through permission screens; -1
     * means nothing is pending, and each ending of the chain resets both.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Create a modal dialog box
     *
     * @param which ID of the dialog to create
     * @return A dialog's view
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        // The managed dialog API calls this once per id and then onPrepareDialog on every show;
        // removeDialog discards the instance so the next show builds a fresh one.
        Dialog dialog;

        switch (which) {
            case TRACK_INFO_DIALOG:

                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not reopened after recreation.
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
                break;

            case TRACK_INFO_RETRIEVAL_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, drops the pending item and discards the
                // dialog so a later request starts clean; with no task running, cancelling only
                // closes it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                        }
                    }
                });

                dialog = progressDlg;
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    /**
     * Display the options menu
     *
     * @param menu An object which contains action bar menu items
     * @return the result of the base class menu setup
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed from the menu when
        // the share action is turned off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner; if showRefreshProgress was called before the
        // menu existed, the spinner it asked for is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }


    /**
     * Free up resources
     */
    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the service reference dropped so callbacks and the
        // blinker do not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handle action bar item clicks here.
     *
     * @param item The menu item that was selected
     * @return true if the event was handled, false to propagate
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;

        switch (id) {
            // This item only reports, through a toast, that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                consumed = true;
                break;

            case R.id.refresh:
                // Scroll and playback state are saved before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio194607_activity_title);
                consumed = true;
                break;

            case R.id.share:
                String sourceTrack = "";

                // With a service that has a track, the share text uses the now-playing text unless
                // that text is the no_track placeholder string, then appends the item's uri when
                // it is shareable.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null)
                        && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        sourceTrack = getString(R.string.listening_to,
                            trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isUriShareable()) {
                            if (sourceTrack.length() > 0) {
                                sourceTrack += " ";
                            }

                            sourceTrack += audioItem.uri;
                        }
                    }
                } else {
                    // Without such a service, the label comes from the local playlist's current
                    // item, if it has one.
                    if (playlist != null) {
                        int nowIndex = playlist.getCurrentIndex();

                        if (nowIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            sourceTrack = buildTrackLabel(currentItem);
                        }
                    }
                }

                // If every source came up empty, a generic title from TitleFormatter is used so
                // the share never sends an empty text.
                if (sourceTrack.length() == 0) {
                    sourceTrack
                        = getString(R.string.listening_to,
                        TitleFormatter.format(this, currentIndex));
                }

                Intent shareIntent = new
                        Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        sourceTrack);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                consumed = true;
                break;

            // The shuffle items leave consumed false, so the event also reaches the base class
            // handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }

        // Anything not consumed here is offered to the base class.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    /**
     * Respond to removal from the foreground
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving here, not in onStop, records the list position and playback state each time the
        // activity loses the foreground.
        savePlaybackState();
        retaining = false;
    }


    /**
     * Prepare a modal dialog box for being displayed
     *
     * @param which  ID of the dialog
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        switch (which) {
            case TRACK_INFO_DIALOG:

                // The dialog is filled on every show; each optional section (artist, album, year,
                // stream info, description) shows its heading, line and text only when its value
                // is non-empty and is hidden otherwise, so values from an earlier track do not
                // linger.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    String content;

                    // A missing title falls back to the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        content = trackInfoTitle;
                    } else {
                        content = getString(R.string.track_has_no_title);
                    }

                    if (titleText != null) {
                        titleText.setText(content);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview
                                = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                            if (scrollview != null) {
                                // The scroll is restored in a posted runnable because the new text
                                // is not laid out yet, and scrolling before layout could be lost.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0,
                                            trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case TRACK_INFO_RETRIEVAL_DIALOG:
                // The retrieval dialog starts the fetch for pendingTrackItem; live streams get
                // stream status, assets are read from the APK, and other items are fetched
                // remotely.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URL last failed with code -1 or -3 is not fetched again;
                        // the dialog opens at once with empty stream info.
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item;

                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(
                                new HtmlFetchTask.ResultCallback() {
                                    @Override
                                    public void onResult(ShoutcastInfo info) {
                                        startTrackInfoDisplay(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Only these two error codes mark the URL as bad; other
                                        // errors leave lastBadHtml unchanged.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            startTrackInfoDisplay(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The callback clears the task fields right away and posts all dialog work
                        // to the handler; a null info yields empty album, artist and year, while
                        // the title and description come from the item itself.
                        TrackInfoListener callback =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    // Only fields are cleared here, and all dialog work is
                                    // posted to the handler.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = (info != null) ? info.album : "";
                                                trackInfoArtist = (info != null) ? info.artist : "";
                                                trackInfoYear = (info != null) ? info.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            };

                        // Asset paths are prefixed with the playlist's folder, or the default
                        // folder when there is no playlist; for example "a.mp3" in folder "F"
                        // opens "F/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio194607/playlist_662325_661033_194607";

                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor descriptor
                                    = getAssets().openFd(path);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are fetched by uri in the background and report
                            // through the same callback.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, as after a restore without an item, the spinner is
                    // removed in a posted runnable so the removal happens after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Check the shuffle and repeat menu items that match the current modes
     * @param menu The current action/toolbar menu instance
     * @return the result of the base class preparation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item matching the persisted shuffle mode is checked; any mode other than
        // SEQUENTIAL counts as on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                int which;

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    which = R.id.shuffle_mode_off;
                } else {
                    which = R.id.shuffle_mode_on;
                }

                shuffleItem = subMenu.findItem(which);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Repeat uses the same approach, with OFF as the default for any mode not listed.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeat = loadRepeatMode();
                int which = R.id.repeat_mode_off;

                switch (repeat) {
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                repeatItem = subMenu.findItem(which);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }



    /**
     * Permission request results
     * @param requestCode The sent request code
     * @param permissions An array of requested permissions
     * @param grantResults The request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each request code maps to its ringtone type, and only a grant of the first requested
        // permission sets the sound for the remembered track.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:

                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_PERMISSION_NOTIFICATION:

                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_PERMISSION_ALARM:

                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after any result, granted or not, including codes passed
        // on to the base class.
        pendingRequest = -1;
        pendingItemIndex = -1;
    }


    /**
     * Reload or expand the playlist when the activity is restarted
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; the manager's saved status decides
        // between expanding again and reloading a file that may be up to a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194607_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Restore the state of the main view
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise, it is null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remember that the activity is being retained for a configuration change
     *
     * @return the base class instance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag notes that this instance is being kept for a configuration change; onPause
        // resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the current state of the main view
     *
     * @param outState A Bundle object in which the current state is saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set, so its presence in the bundle alone tells
        // onCreate that a fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read live from the open dialog, so the restored dialog reopens
        // where the user left it.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The refresh flags are saved so the menu and spinner can be rebuilt before the manager
        // reports again.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressShown);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }


    /**
     * Start the activity and connect to its service
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped when already bound or a bind is in flight; the START intent with
        // BIND_AUTO_CREATE creates the player service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playerIntent =
                new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so the pair stays balanced across start/stop cycles.
        if (audioReceiver == null) {
            // Create the intent filter for our player state change receiver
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
            // Create the intent filter for our ringtone set receiver
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create the intent filter for our PlaylistManager receiver
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar shows the current service state right away, or the no-track state until the
        // service connects.
        updateSeekBar();
    }


    /**
     * Stop updates and disconnect from the player service
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file unless the manager is saving already.
        if (playlistExpandable
            && !Audio194607_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Disconnect from the set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect from the Playlist Manager service
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next lookups fetch them again, and a null
        // trackTitleView makes updateSeekBar take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed so a stale one does not remain when the activity returns.
        hideRefreshProgress();
    }

    /**
     * Show a confirmation dialog with the given message.
     *
     * @param msg      The localized message to show in the dialog box
     * @param listener The listener to handle the positive and negative
     *                 button actions
     * @param cancel   The listener to handle cancellation
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // The same listener gets both buttons and tells them apart by the button argument; back or
        // outside taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Show either the play or the pause button
     * @param playing true if playback is running
     */
    private void updatePlayPauseButtons(boolean playing) {
        // "Playing" only counts when the service holds this playlist, so another list's playback
        // shows the play button here; exactly one of the two buttons is visible.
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
     * Save the list position and playback state when moving into the background
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is, and refreshPlaylistView
            // scrolls back to it; commit writes synchronously before returning.
            int firstVisibleItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * Check to see if the configured playlist is currently playing
     *
     * @return true if the audio service is currently playing the same
     * playlist as the current Activity, false if not.
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whether or not audio
        // is actually playing.
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Check if the app can write device settings
     *
     * @return true if the app can write settings (below 23) or if it has
     * permission to write settings (23 and above), false if it does not have
     * permission (23 and above).
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 no special access is needed, so the answer is true; from 6.0 on,
        // Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * Check if the device has a phone radio
     *
     * @return true if the device has a phone radio
     */
    private boolean hasPhoneRadio() {
        // A missing telephony service counts as having a radio; only a reported PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephonyService =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean hasRadio = (telephonyService == null)
            || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasRadio;
    }

    /**
     * Reset the display after the music playback service stops playback
     */
    private void resetProgressDisplay() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Assign text to the current track time view
     * @param time A formatted time string
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Assign text to the total track time view
     * @param time A formatted time string
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Assign text to the current track view
     * @param trackTitle The text to be displayed in the view
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored with the instance state.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Apply the theme colors to the player controls
     * @param textColor the desired text color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int textColor) {
        ImageView imageView;

        // -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve
        // (resource id 0), the previous normalColor stays.
        if (textColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                // set the player button color
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            normalColor = textColor;
        }

        // The accent colour starts equal to the normal colour and becomes the theme's secondary
        // text colour when the theme resolves.
        accentColor = normalColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), normalColor);
        }

        // Playback buttons and time and title texts use normalColor; the shuffle and repeat
        // indicators start with accentColor until their update methods recolour them by mode.
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)
            findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView)
            findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)
            findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Set the selected audio track as a ringtone, notification or alarm sound
     * @param index The selected track index
     * @param type The selected sound type: {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}
     */
    private void setAsSound(int index, int type) {
        // Several checks come before the work is handed to SetRingtoneService: external storage
        // must be mounted, the index valid, the item not a live stream, and a ringtone needs a
        // phone radio; each failure shows a toast naming the problem.
        String extState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder it is stored under and
                        // the sound type; its outcome comes back as RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get a displayable name for the given ringtone type
     * @param type The ringtone type to string-ify
     * @return A displayable name for the type, if the type is not valid, throws
     * {@link IllegalArgumentException}.
     */
    private String getSoundTypeName(int type) {
        int resId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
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

    private static final String EVENT_NAME = "Audio";

    /**
     * Return the event name of this activity
     * @return An event name from the activity type
     */
    private static String getEventName() {
        // "Audio" lowercased, then "_" and "event", gives "audio_event".
        return EVENT_NAME.toLowerCase() + "_" + "event";
    }

    /**
     * Fill in the track info fields from the stream's shoutcast information
     * @param item The track
     * @param info The shoutcast information, may be null
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        // Info that is null or is the ShoutcastInfo.empty() instance (compared by reference)
        // leaves only the item title and an empty stream section.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String breakCode = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after two line separators, for
            // example "Station", blank line, then "Song".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + breakCode + breakCode + info.getSongTitle()
                : item.title;
            // A non-zero streamStatus reads as online; the listener counts and bitrate follow on
            // their own lines.
            shoutcast = getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + breakCode
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + breakCode
                + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)) + breakCode
                + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)) + breakCode
                + getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream items have no album, artist or year, so those sections are blanked and hidden by
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Close the retrieval dialog and show the track info dialog
     * @param item The track
     * @param info The shoutcast information
     */
    private void startTrackInfoDisplay(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared right away, while the dialog swap is posted to the handler
        // so it runs on the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_RETRIEVAL_DIALOG);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Check whether the given text differs from the last bad HTML
     * @param html The text to compare
     * @return true if the text is not null and differs
     */
    private boolean differsFromLastHtml(String html) {
        // Null counts as not differing, so a stream without a uri is never fetched.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Check whether a cached file exists on storage
     * @param fileName The cached file name
     * @return true if the file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service and a non-empty name whose resolved path exists on
        // disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Show the shuffle mode on its indicator button
     * @param mode The shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // SEQUENTIAL resets the shuffle icon and uses the accent colour; SHUFFLE keeps the
            // current icon and uses the normal colour, so "on" is drawn in the brighter colour.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Change the shuffle mode and save it
     * @param mode The new shuffle mode
     * @param message A message to show, may be null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled when shuffle is turned on; the service's copy is
        // shuffled only if its order differs from the local one, so a shared instance reshuffled
        // just above is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is saved under PLAYLIST_MODE in the audio preferences, where loadShuffleMode
        // reads it back.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Show the repeat mode on its indicator
     * @param mode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            // OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in the normal colour.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Change the repeat mode and save it
     * @param mode The new repeat mode
     * @param message A message to show, may be null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the indicator and the REPEAT_MODE preference are each
        // updated, so all four agree on the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Ask for the storage permission and set the sound when it is granted
     * @param request The request code
     * @param index The selected track index
     */
    private void requestRingtonePermission(int request, int index) {
        // The action is remembered first, because the permission dialogs return in separate
        // callbacks.
        pendingRequest = request;
        pendingItemIndex = index;

        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing; if a
        // rationale is due, a confirm dialog asks first and only OK requests the permission, and
        // the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio194607.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                            } else {
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // With storage access already granted, the sound is set at once and the pending action is
        // cleared here.
        switch (request) {
            case REQUEST_PERMISSION_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ask the user to allow writing system settings
     * @param request The request code
     * @param index The selected track index
     */
    private void requestWriteSettingsPermission(int request, int index) {
        // OK opens the system screen that manages write-settings access for this package; the
        // result returns to onActivityResult under WRITE_SETTINGS_CODE, while cancel or back
        // clears the pending action.
        pendingRequest = request;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                    } else {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Show a short message, reusing a single toast
     * @param message The message
     */
    private void showToast(String message) {
        // Empty messages are ignored; the single toast is created on first use and then only has
        // its text replaced.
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
     * Hand a newly loaded playlist to the player service, keeping its current track
     * @param newPlaylist The new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the track it is on: if the
        // service's playlist does not match the current one and is not the same list as the new
        // one, the service is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The track index is taken from the service playlist when the item there is
                    // the service's current item; otherwise the current item is searched for in
                    // the new playlist by identity, then by uri, and a miss leaves -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only a valid index moves the new playlist's cursor; the service's playback
                    // state is copied across either way.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Start playing the track at the given index
     * @param index The track index
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing can be played yet, so the row is selected for a
            // later play press.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at this index and the service is
        // connected; the service receives this playlist with autoplay off and a PLAY intent for
        // the index.
        if ((((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null)
            && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updateSeekBar take the title from the service again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the seek bar when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Ask the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio194607_PlaylistManager.class);
        // A template playlist with the persisted modes is left with the manager through
        // setLastPlaylist; the manager expands it from the resource arrays and saves it to the
        // JSON file, and PLAYLIST_EXPANDED reports the result.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194607/playlist_662325_661033_194607";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio194607_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio194607_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio194607_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio194607_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio194607_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194607_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Show the current playlist in the list and start any pending auto play
     */
    private void refreshPlaylistView() {
        // Before onCreate sets up the list there is nothing to show.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners, and later
        // playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio194607));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // The list scrolls back to the row saved by savePlaybackState, or the top by default.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track is played only if the service is stopped, or paused on a different
            // playlist, so playback already under way is not interrupted; the request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing more to do, and needsListRefresh
                // stays as it is.
                if (!needsListRefresh) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }

            needsListRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holds the shuffle and repeat modes, apart from getPreferences,
        // which holds the list position and playback state.
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Read the saved repeat mode
     * @return The repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;

        if (preferences != null) {
            // The stored name goes through RepeatMode.valueOf, which throws
            // IllegalArgumentException for a name that is not a constant; OFF is the default when
            // nothing is stored.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        // Only without preferences does the mode fall back to the playlist, then the service, then
        // OFF.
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
     * Read the saved shuffle mode
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;

        if (preferences != null) {
            // Same scheme as loadRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void blinkCurrentTime() {
        if (blinker != null) {
            // Starts the BlinkTimer that drives the flashing of the current time label.
            blinker.start();
        }
    }

    private void showRefreshProgress() {
        boolean pending;

        // If the toolbar item exists its action view becomes the spinner layout; if not, the
        // request is remembered and onCreateOptionsMenu shows the spinner once the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }

        refreshProgressShown = pending;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void hideRefreshProgress() {
        // The spinner is removed and any pending request for it is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshProgressShown = false;
    }

    /**
     * Update the seek bar, times and title from the player service
     */
    private void updateSeekBar() {
        // The seek bar is always looked up fresh; with the service holding this playlist it is
        // enabled, its maximum is the track duration, the title is refreshed if unset or showing
        // no_track, and the once-a-second updater starts when playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // -1 from getPosition or getDuration shows "0:00"; for example 75000 from the
                    // service becomes whatever TimeFormatter.format gives for it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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
                return;
            }

            // Any other state shows a disabled bar, zero times and the no_track title, stops the
            // blinker and redraws the list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the playlist manager to save the playlist
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.action.SAVE",
            null, this, Audio194607_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            "Audio194607_playlist.json");
        // The playlist is handed over through setLastPlaylist, and the manager writes it to the
        // JSON file named in the intent.
        Audio194607_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handler for getting backgrounded
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Status change receiver for {@link Audio194607_PlaylistManager} notifications
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the previous local playlist.
                boolean startPlayback =
                    (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio194607_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the persisted modes, is synced to the service, shown,
                    // written back to the file and, when the service had no list or the same one,
                    // becomes the service's playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState()
                        == AudioService.PlaybackState.Paused)) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved file means the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean startPlayback =
                    (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio194607_PlaylistManager.getLastPlaylist();

                // Expansion follows the load path but skips the save, because the expand intent
                // already asked the manager to save afterwards, and then removes the spinner.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194607.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for an unknown name; among the statuses, only
                    // ERROR_EXPANDING changes anything, by removing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Status change receiver for {@link AudioCacheService} notifications
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Status change receiver for {@link AudioService} notifications
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState newState;
                String state = intent.getStringExtra(
                    "com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws when the state extra is missing or not a state name.
                newState = AudioService.PlaybackState.valueOf(state);

                switch (newState) {
                    // Preparing shows the new title with the pause button and a zeroed position,
                    // and stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress display, shows play and blanks the title unless
                    // it already reads no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing goes through updateSeekBar, which starts the once-a-second updater
                    // again.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and makes the current time flash.
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current track's marker follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    position = intent.getIntExtra(
                        "com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                    "com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track, and a text arriving while the service is stopped
                // is blanked unless the title already reads no_track.
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    // Hide the name of the track when stopped
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");

                // Errors replace the title and so are also kept in statusText for restoration.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Status change receiver for ringtone-related notifications from {@link SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both actions are matched, but neither does anything in this receiver.
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stop the current time blinker and show the current time
     */
    private void startTitleBlink() {
        if (blinker != null) {
            // Despite its name, this stops the blinker and makes the time label visible again;
            // nothing happens if the label has not been looked up yet.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A task that brings the cache states of the playlist's items up to date
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * The owning activity must be assigned before execute; doInBackground then reads the
         * activity's playlist and services from the background thread.
         */
        Audio194607 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean copyToStorage =
                    CacheSettings.isCacheEnabled();
                boolean cacheStreams =
                    CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item so no row can match.
                    AudioItem currentItem
                        = playingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean currentItemIsInThisPlaylist = item.isSameAs(currentItem);

                            // For each track with a ready cache entry, pinned entries are unpinned
                            // unless caching is enabled and the file exists, and downloaded
                            // entries are pinned when it does or reset to NONE when it does not.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(copyToStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                    if (copyToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status
                                    = cacheItem.state;

                                // QUEUED entries are downloaded when auto-download is enabled, and
                                // PLAYING or STREAMING entries that are not the service's current
                                // track are marked STOPPED.
                                if (cacheStreams
                                    && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                    || (status == CacheItem.CacheState.STREAMING))
                                    && (!playingThisPlaylist
                                    || !currentItemIsInThisPlaylist)) {
                                    activity.audioCacheService.updateStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (playingThisPlaylist
                                && currentItemIsInThisPlaylist) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.updateStatus(url,
                                    status);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the pinning part of the reconciliation
                    // runs.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (copyToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (copyToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }


        /**
         * Refresh the list if the cache changed
         *
         * @param result true if we need to refresh the activity because the cache changed,
         *               false otherwise
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the run was not cancelled and changed at least one
            // entry.
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter
                        = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int textColor) {
        // -1 leaves the background unchanged; the text colour always passes through, where -1
        // means taking it from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }
}
