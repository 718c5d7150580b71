/*
 * Runs a playlist screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle and
 * repeat controls, with playback handed to a bound AudioService and downloads to a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio194570_PlaylistManager service to load or expand it. That service answers by local
 * broadcast to PlaylistManagerReceiver, which adopts the new playlist, passes it to the audio
 * service and saves it. AudioServiceReceiver turns playback broadcasts into seek bar, time, title
 * and button updates, but only while the service is playing this screen's playlist. onStart binds
 * the services and registers the receivers, and onStop saves, unbinds and unregisters them.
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

public class Audio194570 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this screen; only shouldShowAds
     * consults it.
     */
    private static ActivityHelper adManager = new ActivityHelper();

    /**
     * File name that the playlist manager saves to and loads from. expandPlaylist and the
     * download-and-play menu case spell the same name out as a literal, so the three must stay
     * equal.
     */
    private static final String PLAYLIST_FILENAME = "Audio194570_playlist.json";

    // Permission Request Ids
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the values kept in pendingIndex.
     * requestSoundPermission and onRequestPermissionsResult switch on them to pick the
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes a pending sound
     * request only when it sees this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;


    /**
     * -1 means no toolbar background has been applied yet; applyToolbarColors overwrites it only
     * when it is given a value other than -1.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle. Receivers and updateControls compare it with the no_track
     * string to decide whether to blank or refresh the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes, so
     * every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is parcelled into
     * saved state so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * URL of the last stream whose metadata fetch reported an error; isNewHtml returns false for
     * it so opening its info again skips the fetch. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager service instead of being built
     * directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service exist, then clear it.
     */
    private boolean playlistPending;
    /**
     * Set when the platform asks for a retained non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu exists or when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should appear once the refresh item exists; see
     * showRefreshProgress and onCreateOptionsMenu.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingIndex holds the permission request code (1 to 3) and pendingType holds the list
     * position of the chosen track; -1 in both means no sound request is pending.
     */
    private int pendingIndex;
    private int pendingType;
    /**
     * Tint colours for the controls, filled in by applyThemeColors; inactiveColor is used for the
     * shuffle and repeat indicators when their mode is off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * bindRequested keeps onStart and playTrack from binding a second time while a bind is still
     * in flight; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These gate the ringtone, notification sound and alarm entries of the row context menu and of
     * their handlers.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Built on the thread that constructs the activity, and used to post dialog changes back onto
     * it from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; it is consumed once, by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels that the rest of the class tests for "not set": no bar colour, no
     * pending sound request, unknown rotation, no autoplay track.
     */
    public Audio194570() {
        super();
        this.barColor = -1;
        this.pendingIndex = -1;
        this.pendingType = -1;
        // Both colours are overwritten by applyThemeColors at the end of onCreate.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Receives the audio service's local broadcasts (state, position, now-playing text, errors)
     * and mirrors them into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this screen's
            // playlist, so playback started from another playlist never moves these controls.
            if (!Audio194570.this.isPlayingThisPlaylist()) {
                return;
            }

            String state;
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState newState;
                state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // A new track is starting: show the pause button, stop blinking and reset the
                    // seek bar and elapsed time to zero before the service reports a position.
                    case Preparing:
                        if (Audio194570.this.audioService != null) {
                            setTrackTitle(Audio194570.this.audioService.getNowPlayingText());
                        }

                        Audio194570.this.updatePlayPauseButtons(true);

                        Audio194570.this.stopTitleBlink();

                        if (Audio194570.this.seekBar != null) {
                            Audio194570.this.seekBar.setProgress(0);
                        }

                        Audio194570.this.setTimeCurrent("0:00");
                        break;

                    // On stop the title is blanked, unless it already reads the no_track text,
                    // which is left in place.
                    case Stopped:
                        Audio194570.this.resetProgress();

                        Audio194570.this.updatePlayPauseButtons(false);

                        Audio194570.this.stopTitleBlink();

                        if (Audio194570.this.statusText != null && !Audio194570.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateControls reloads the duration and position and starts the one-second
                    // progressUpdater.
                    case Playing:
                        Audio194570.this.updateControls();
                        Audio194570.this.updatePlayPauseButtons(true);
                        Audio194570.this.stopTitleBlink();
                        break;

                    // While paused the elapsed-time label blinks; the next Preparing, Stopped or
                    // Playing state stops it.
                    case Paused:
                        Audio194570.this.updatePlayPauseButtons(false);
                        Audio194570.this.startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that their per-track playing state
                // matches the service.
                RecyclerView.Adapter adapter = Audio194570.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio194570.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);

                    Audio194570.this.seekBar.setProgress(position);
                    Audio194570.this.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (state != null && state.length() != 0) {
                    if (Audio194570.this.audioService != null && Audio194570.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio194570.this.statusText != null && !Audio194570.this.statusText.equals(getString(R.string.no_track))) {
                        state = "";
                    }
                } else {
                    state = getString(R.string.no_track);
                }

                setTrackTitle(state);
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (state != null) {
                    setTrackTitle(state);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error, and swaps the
     * loaded playlist into the screen and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old playlist; it is also true when the service has no playlist yet, and false
                // when no service is bound.
                samePlaylist = Audio194570.this.audioService != null && (Audio194570.this.audioService.getPlaylist() == null || Audio194570.this.audioService.getPlaylist().isSameAs(Audio194570.this.playlist));
                // The modes come from preferences, so a loaded playlist takes the user's current
                // repeat and shuffle settings rather than the ones stored in the file.
                repeatMode = Audio194570.this.getRepeatMode();
                shuffleMode = Audio194570.this.getShuffleMode();
                newPlaylist = Audio194570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio194570.this.playlist = newPlaylist;
                    Audio194570.this.playlist.repeatMode = repeatMode;
                    Audio194570.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state over into the freshly
                    // loaded playlist before the list is redrawn.
                    syncPlaylist(Audio194570.this.playlist);

                    Audio194570.this.refreshList();
                    Audio194570.this.updateModeIndicators();

                    // Writes the playlist back so that the file holds the modes applied above.
                    Audio194570.this.savePlaylist();

                    // The service's playlist is swapped only when it was this screen's or empty,
                    // and its start index reset to 0.
                    if (samePlaylist) {
                        Audio194570.this.audioService.setPlaylist(Audio194570.this.playlist);
                        Audio194570.this.audioService.startIndex = 0;
                    }

                    Audio194570.this.updateControls();

                    // Restores the paused-state blink, which reloading the list would otherwise
                    // not show.
                    if (Audio194570.this.audioService != null && Audio194570.this.isPlayingThisPlaylist() && Audio194570.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio194570.this.startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved, or nothing fresh enough, the playlist is rebuilt from the
                // resource arrays instead.
                Audio194570.this.expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = Audio194570.this.audioService != null && (Audio194570.this.audioService.getPlaylist() == null || Audio194570.this.audioService.getPlaylist().isSameAs(Audio194570.this.playlist));
                repeatMode = Audio194570.this.getRepeatMode();
                shuffleMode = Audio194570.this.getShuffleMode();
                newPlaylist = Audio194570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio194570.this.playlist = newPlaylist;
                    Audio194570.this.playlist.repeatMode = repeatMode;
                    Audio194570.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio194570.this.playlist);

                    Audio194570.this.refreshList();
                    Audio194570.this.updateModeIndicators();

                    if (samePlaylist) {
                        Audio194570.this.audioService.setPlaylist(Audio194570.this.playlist);
                        Audio194570.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager supplied no playlist.
                Audio194570.this.hideRefreshProgress();
            } else if ("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do Nothing
            } else if ("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expand failure hides the refresh spinner; load and save failures
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            Audio194570.this.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences(0), which holds the list scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", 0);
    }

    /**
     * Passed to TitleFormatter.format when the share text would otherwise be empty.
     */
    int currentIndex = -1;
    /**
     * Returns the saved repeat mode, with OFF as the default when nothing is saved. The playlist,
     * then the service, then OFF are consulted only when no preferences object is available. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup order as getRepeatMode, but under the key PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (for example, one row
     * taller than the screen), together with the playlist's playback state and current track.
     * refreshList reads listIndex back to restore the scroll position.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * list as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the answer is
     * true; from API 23 on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Reports true when no TelephonyManager is available and false only when it reports
     * PHONE_TYPE_NONE; the ringtone entry and action depend on this.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and the deferred
     * flag is cleared. Without it, refreshing is set so that onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            this.refreshing = false;
        } else {
            this.refreshing = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears the deferred flag, so a later menu rebuild does
     * not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshing = false;
    }

    /**
     * Creates the adapter the first time and afterwards only hands it the current playlist, then
     * scrolls to the saved row. Once both a playlist and a service exist, it starts either the
     * requested autoplay track or track 0 for a pending playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio194570));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist == null || this.audioService == null) {
            return;
        }

        // An explicit autoplay request takes priority over playlistPending and is consumed even
        // when playback does not start.
        if (this.autoPlayTrack >= 0) {
            boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads "stopped, or paused on a different list".
            // Being paused on this same list therefore never restarts from the autoplay track.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
        } else {
            // Returning here leaves playlistPending as it was for a later call.
            if (!this.playlistPending) {
                return;
            }

            // Same rule as above: start from track 0 only when the service is stopped, or paused
            // on another list.
            boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                playTrack(0);
            }
        }

        this.playlistPending = false;
    }

    /**
     * Looked up lazily and cached; onStop does not clear this reference.
     */
    private TextView getTimeCurrentView() {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        return this.timeCurrentView;
    }

    private void setTimeCurrent(String elapsed) {
        TextView timeCurrent = this.getTimeCurrentView();
        if (timeCurrent != null) {
            timeCurrent.setText(elapsed);
        }

    }

    private TextView getTimeTotalView() {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        return this.timeTotalView;
    }

    private void setTimeTotal(String total) {
        TextView timeTotal = this.getTimeTotalView();
        if (timeTotal != null) {
            timeTotal.setText(total);
        }

    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons always see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, and appends the URI
     * when the item allows sharing it. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". With no title the URI alone is used. The result is always formatted
     * through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String trackInfo = title + " (";

                    if (haveArtist) {
                        trackInfo = trackInfo + artist;

                        if (haveAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }

                        if (haveYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo = trackInfo + album;

                        if (haveYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                    title = trackInfo;
                }

                // The URI is appended after a space, so a shareable item reads "Song (A) <uri>".
                if (item.isUriShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                result = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{result});
    }

    private ServiceConnection audioServiceConnection;
    {
        // Connection for the audio service. On connect it refreshes the controls, reconciles
        // playlists with the service and starts any pending autoplay. On disconnect it only clears
        // serviceBound.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service is reached through the binder's serviceRef; the result may be null,
                // so the steps below check audioService again.
                Audio194570.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio194570.this.serviceBound = true;

                Audio194570.this.updateControls();

                if (Audio194570.this.audioService != null && Audio194570.this.isPlayingThisPlaylist() && Audio194570.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio194570.this.startTitleBlink();
                }

                if (Audio194570.this.playlist != null && Audio194570.this.audioService != null) {
                    Playlist servicePlaylist = Audio194570.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // without autoplay.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio194570.this.audioService.setPlaylist(Audio194570.this.playlist);
                        Audio194570.this.audioService.startIndex = 0;
                        Audio194570.this.audioService.setAutoPlay(false);
                    } else if (Audio194570.this.playlist.isSameAs(servicePlaylist)) {
                        // When the service already holds the same list, this screen adopts the
                        // service's instance, so both share one current index and state and the
                        // adapter shows it.
                        Audio194570.this.playlist = servicePlaylist;
                        Audio194570.this.audioService.startIndex = 0;
                        Audio194570.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio194570.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay waits for this point because playTrack needs a bound service; the
                    // request is consumed here so refreshList does not repeat it.
                    if (Audio194570.this.autoPlayTrack >= 0) {
                        Audio194570.this.playTrack(Audio194570.this.autoPlayTrack);
                        Audio194570.this.autoPlayTrack = -1;
                        Audio194570.this.playlistPending = false;
                    } else if (Audio194570.this.playlistPending) {
                        Audio194570.this.playTrack(0);
                        Audio194570.this.playlistPending = false;
                    }
                }

                // Indicators are refreshed from the saved modes now that the service is reachable.
                Audio194570.this.updateShuffleIndicator(Audio194570.this.getShuffleMode());
                Audio194570.this.updateRepeatIndicator(Audio194570.this.getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio194570.this.serviceBound = false;
            }
        };
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the request code in pendingIndex and the position in pendingType. If external
     * storage write is already granted, the sound is set at once. Otherwise a rationale dialog or
     * the system prompt follows, and onRequestPermissionsResult finishes the job.
     */
    private void requestSoundPermission(final int permissionRequestId, int index) {
        this.pendingIndex = permissionRequestId;
        this.pendingType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingIndex so the request code matches the one stored for
                                // this request.
                                ActivityCompat.requestPermissions(Audio194570.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingIndex);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio194570.this.pendingIndex = -1;
                                Audio194570.this.pendingType = -1;
                                break;

                            default:
                                Audio194570.this.pendingIndex = -1;
                                Audio194570.this.pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio194570.this.pendingIndex = -1;
                        Audio194570.this.pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestId);
            }
        } else {
            // For example, code 2 (PERMISSION_REQUEST_SET_NOTIFICATION) with pendingType 5 sets
            // track 5 as the notification sound.
            switch (permissionRequestId) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after direct use so a stale request cannot be resumed by onActivityResult.
            Audio194570.this.pendingIndex = -1;
            Audio194570.this.pendingType = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app. onActivityResult then
     * picks up the pending request code and position stored here.
     */
    private void requestWriteSettingsPermission(final int permissionRequestId, int index) {
        this.pendingIndex = permissionRequestId;
        this.pendingType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package part of this URI must match the app's package name, or the
                        // settings screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio194570.this.pendingIndex = -1;
                        Audio194570.this.pendingType = -1;
                        break;
                    default:
                        Audio194570.this.pendingIndex = -1;
                        Audio194570.this.pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio194570.this.pendingIndex = -1;
                Audio194570.this.pendingType = -1;
            }
        });
    }

    /**
     * Checks, in this order: storage is mounted, a playlist exists, the position holds an item,
     * the item is not a live stream, and a ringtone needs a phone. Each failure shows a toast;
     * otherwise SetRingtoneService receives the item, folder and sound type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent actionIntent = new Intent(this, SetRingtoneService.class);
                        actionIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                        actionIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        actionIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(actionIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    private CacheCallbacks progressTask;
    private Toast toast;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    {
        this.toast = null;
        // Connection for the cache service. On connect it sets the service's current file to
        // audio_cache.dat and preloads this screen's Audio194570_cache.dat.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Audio194570.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                Audio194570.this.cacheBound = true;

                String podcastName = "Audio194570";
                podcastName = podcastName + "_cache.dat";
                Audio194570.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio194570.this.audioCacheService.preload(podcastName);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio194570.this.cacheBound = false;
                // progressTask is dropped together with the binding.
                Audio194570.this.progressTask = null;
            }
        };
    }

    private boolean titleBlinkOn;
    private BlinkTimer titleBlinker;
    {
        this.titleBlinkOn = false;
        // Each tick flips the elapsed-time label between visible and invisible. Nothing toggles
        // until timeCurrentView has been looked up.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio194570.this.timeCurrentView != null) {
                    if (Audio194570.this.titleBlinkOn) {
                        Audio194570.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio194570.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    Audio194570.this.titleBlinkOn = !Audio194570.this.titleBlinkOn;
                }

            }
        });
    }

    /**
     * Starting is safe to repeat from the receivers; what repeated starts do is up to BlinkTimer.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stops only once the time view exists, and forces it visible so a pause that ends mid-blink
     * does not leave the time hidden.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.timeCurrentView != null) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the TrackInfoListener fills them,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Prepares newPlaylist to replace the service's playlist. When the service holds a different
     * list, its current track is located in newPlaylist, falling back to a URI match. The
     * service's playback state is copied across, and the service is then handed newPlaylist with
     * start index 0.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list unrelated to the new one ends the method early, leaving
                        // the service's playlist untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up by identity and then
                    // by URI; for example, a track moved from position 3 to 7 is found at 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists already match, so the rows reflect the service's real
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Background task that reconciles cache entries with the files on disk and with the service's
     * playback. The activity field must be set before execute. onPostExecute redraws the rows on
     * the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio194570 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With no service bound, only pinning is reconciled: a pinned entry whose file is
                // gone, or whose cache is disabled, is unpinned, and a downloaded unpinned entry
                // is pinned if its file exists, else reset to NONE.
                if (activity.audioService == null) {
                    int len = activity.playlist.size();

                    // The loop checks isCancelled on each pass so that onStop's cancel(true) ends
                    // it early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String episodeUri = track.uri;
                        if (activity.audioCacheService.isReady(episodeUri)) {
                            CacheItem item = activity.audioCacheService.getItem(episodeUri);
                            if (item.pinned) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(episodeUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(episodeUri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(episodeUri, CacheItem.CacheState.NONE);
                                }
                            }
                            didChange = true;
                        }
                    }
                } else {
                    // AudioItem.empty() stands for "no current track" when the service plays
                    // another list, so isSameAs fails for every row.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String episodeUri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);
                        if (activity.audioCacheService.isReady(episodeUri)) {
                            CacheItem item = activity.audioCacheService.getItem(episodeUri);
                            if (item.pinned) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setPinned(episodeUri, false);
                                    didChange = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(episodeUri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(episodeUri, CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto-download on, queued entries start downloading, except live
                            // streams and items that are not downloadable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.updateStatus(episodeUri, CacheItem.CacheState.STOPPED);
                                didChange = true;
                            }
                        }

                        // Only the current track of this list gets a live state below.
                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                            continue;
                        }

                        CacheItem.CacheState state;
                        // Playing maps to STREAMING or PLAYING depending on the source, paused
                        // maps to PAUSED, and a stopped service leaves the entry as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.updateStatus(episodeUri, state);
                        didChange = true;
                    }
                }
            }

            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean)result;
            // Nothing is redrawn after a cancel, or once the list view is gone.
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Clears the fetch bookkeeping, then on the handler's thread removes the progress dialog (id
     * 3), fills the dialog fields and shows the track info dialog (id 2). Stream metadata adds a
     * song title line and listener and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio194570.this.removeDialog(3);

                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only a real info object
                    // adds stream lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // Lines are joined with the platform line separator; a song title is
                        // placed after a blank line under the item title.
                        String line = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio194570.this.trackInfoTitle = item.title + line + line + shoutcastInfo.getSongTitle();
                        } else {
                            Audio194570.this.trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus selects the online text; zero selects offline.
                        shoutcastText = "" + Audio194570.this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + line;
                        shoutcastText = shoutcastText + Audio194570.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners});
                        shoutcastText = shoutcastText + line;
                        shoutcastText = shoutcastText + Audio194570.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners});
                        shoutcastText = shoutcastText + line;
                        shoutcastText = shoutcastText + Audio194570.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners});
                        shoutcastText = shoutcastText + line;
                        shoutcastText = shoutcastText + Audio194570.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        Audio194570.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio194570.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections.
                    Audio194570.this.trackInfoArtist = "";
                    Audio194570.this.trackInfoAlbum = "";
                    Audio194570.this.trackInfoYear = "";
                    Audio194570.this.trackInfoDescription = item.description;
                    Audio194570.this.trackInfoScrollY = 0;
                    Audio194570.this.showingTrackInfo = true;
                    Audio194570.this.showDialog(2);
                    Audio194570.this.isNewHtml(item.uri);
                }
            });
        }

    }


    TrackInfoTask trackInfoTask;

    /**
     * One Toast is reused, so a quick run of mode changes replaces the message instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OFF uses the plain icon and the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour. The final SRC_IN filter applies the
     * chosen colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color;

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator and saves it
     * under REPEAT_MODE. The toast appears only for a non-empty message; the options menu passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolours it; the other modes reset it to
     * the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turning shuffle on reorders this playlist. The service's playlist is reordered only when its
     * order differs from this one's, so when both are the same instance it is not shuffled twice.
     * The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * An argument of -1 means "derive the colour from the toolbar theme's text colour". The
     * inactive colour is the theme's secondary text colour, or equal to the active colour when no
     * toolbar theme is set. Controls get the active colour; shuffle and repeat start in the
     * inactive one.
     */
    private void applyThemeColors(int color) {
        int defaultToolbarTextColor;
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultToolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                color = defaultToolbarTextColor;
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultToolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView)this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Looks the seek bar up only if it is not cached, then puts bar and label at zero.
     */
    private void resetProgress() {

        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeCurrent("0:00");
    }

    /**
     * Marks the track as current, takes the item from the adapter and, when both item and service
     * exist, hands the playlist to the service and starts its play action with the index. It binds
     * if not yet bound; otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
            startService(actionIntent);
            // Clearing the cached title view makes updateControls reload the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(actionIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when play is requested and the service
     * is playing this list.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean didPlayThisPlaylist = play && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (didPlayThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (didPlayThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it. For this list it loads duration,
     * position, times and title and starts polling while playing. For any other case it disables
     * and zeroes everything and shows no_track.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The maximum is the service's duration, so positions from the service and from
                // the seek bar share one unit.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                String timeStr;
                int position = this.audioService.getPosition();
                // A position of -1 shows as 0:00 with the bar at zero.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeStr = "0:00";
                }

                this.setTimeCurrent(timeStr);
                String timeTotalStr;
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    // A duration of -1 is likewise shown as 0:00.
                    timeTotalStr = TimeFormatter.format(duration);
                } else {
                    timeTotalStr = "0:00";
                }

                this.setTimeTotal(timeTotalStr);
                if (this.audioService.isPlaying()) {
                    // progressUpdater reschedules itself every 1000 ms while the service is
                    // playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls from the updater and the receivers
                    // report fromUser false, so they never feed back into the service.
                    if (fromUser && Audio194570.this.audioService != null) {
                        // The label follows the thumb even when another list is playing, but only
                        // this list's playback is sought.
                        if (Audio194570.this.isPlayingThisPlaylist()) {
                            Audio194570.this.audioService.seekTo(progress);
                        }

                        Audio194570.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setTimeCurrent("0:00");
            this.setTimeTotal("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Cancels any info fetch and stops the blinker before the activity is torn down, and drops the
     * service reference so callbacks find it null.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * True for any non-null URL other than the last one whose metadata fetch failed; null gives
     * false.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * On return from the write-settings screen, a granted permission moves on to the storage
     * permission step with the stored code and position; a refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingIndex != -1 && pendingType != -1) {
                    requestSoundPermission(pendingIndex, pendingType);
                }
            } else {
                pendingIndex = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the list position and the group id the action. Groups 1 to 4 and 6
     * come from onCreateItemMenu; 11 to 19 are handled here too. Unknown groups and an id of -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Writing system settings is checked first; the storage permission comes
                        // after it, in requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareString = buildNowPlayingText(selectedItem);
                                // The TitleFormatter text is used only when the built share text
                                // is empty.
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, new Object[]{TitleFormatter.format(Audio194570.this, Audio194570.this.currentIndex)});
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Download, then play. A PendingIntent to the audio service's PLAY action carries
                // the position, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the playlist. The cache service gets it directly if bound, or through a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents that differ only in their extras would otherwise be
                            // matched and reused.
                            int notifyId = IdGenerator.next();
                            PendingIntent callback = null;
                            Playlist curPlaylist = this.playlist;
                            String selTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", curPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194570_PlaylistManager.getActionPrefix());
                            if (selTitle != null && !selTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", selTitle);
                            }

                            Intent loadIntent = Audio194570_PlaylistManager.createLoadIntent(this, "Audio194570_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            callback = PendingIntent.getService(this, notifyId, playIntent, 0);

                            Intent downloadIntent;
                            if (callback == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri, false, true, callback);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", callback);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio194570_activity_title);
                            }
                        }
                    }
                    break;

                // Download only: the same DOWNLOAD path, with AUTOPLAY false and no callback.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getString(R.string.Audio194570_activity_title);
                    break;

                // Pause applies only when the row is the current track of the list the service is
                // playing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean isPlayable = false;
                        if (isSamePlaylist) {
                            isPlayable = this.playlist.isCurrentIndex(position);
                        }

                        if (isPlayable) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stop has the same rule as pause: only the current track of this playing list.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean isPlayable = false;
                        if (isSamePlaylist) {
                            isPlayable = this.playlist.isCurrentIndex(position);
                        }

                        if (isPlayable) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;

                // For the current track of this list, playback seeks to 0 and the saved progress
                // is reset. For any other row, only the saved progress is reset, provided the
                // cache service is bound.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isPlayable = false;
                        boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSamePlaylist) {
                            isPlayable = this.playlist.isCurrentIndex(position);
                        }

                        if (isPlayable) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
            }

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * while fetching. Each is created once; onPrepareDialog refreshes it on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio194570.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio194570.this.showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoDialogBuilder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item;
                // with no task running, it only closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio194570.this.trackInfoTask != null) {
                            Audio194570.this.trackInfoTask.cancel(true);
                            Audio194570.this.trackInfoTask = null;
                            Audio194570.this.pendingTrackItem = null;
                            Audio194570.this.removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio194570_activity_title);
                }

                return;
            }

            if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }

                return;
            }

            if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }

                return;
            }

            // When the service plays this list, the service moves to the previous track; otherwise
            // only the highlighted row moves.
            if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            // Next works like previous, using advance with MANUAL as the reason.
            if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and says which is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);

                return;
            }

            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                String message;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * Polls the service once a second while it plays, and stops rescheduling itself once playback
     * stops.
     */
    private Runnable progressUpdater;
    {
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Audio194570.this.audioService != null) {
                    if (Audio194570.this.seekBar != null) {
                        int position = Audio194570.this.audioService.getPosition();
                        if (position != -1) {
                            Audio194570.this.seekBar.setProgress(position);
                            Audio194570.this.setTimeCurrent(TimeFormatter.format(position));
                        } else {
                            // A position of -1 is clamped by SeekBar to 0, and the label shows
                            // 0:00.
                            Audio194570.this.seekBar.setProgress(position);
                            Audio194570.this.setTimeCurrent("0:00");
                        }

                        if (Audio194570.this.audioService.isPlaying()) {
                            Audio194570.this.seekBar.postDelayed(Audio194570.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Marks the activity as being kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For id 3 this starts the right fetch for the pending item: stream metadata for live streams,
     * a file descriptor read for assets, a remote read otherwise. For id 2 it fills and shows each
     * dialog section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    // A live stream whose URL failed last time skips the network and shows an
                    // empty metadata block.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    Audio194570.this.showTrackInfo(pendingItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembering the failed URL makes the next attempt for it
                                    // skip the fetch.
                                    Audio194570.this.lastBadHtml = url;
                                    Audio194570.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                }
                            });
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendingItem.uri});
                        } else {
                            this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Get remote or local file info.
                        this.pendingTrackItem = pendingItem;
                        // The result listener clears the fetch state, closes the progress dialog
                        // and shows the info dialog, falling back to the item title when the file
                        // has none.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info.title, album = info.album, artist = info.artist, year = info.year;
                                Audio194570.this.trackInfoTask = null;
                                Audio194570.this.pendingTrackItem = null;
                                Audio194570.this.removeDialog(3);
                                Audio194570.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                Audio194570.this.trackInfoAlbum = album;
                                Audio194570.this.trackInfoArtist = artist;
                                Audio194570.this.trackInfoYear = year;
                                Audio194570.this.trackInfoShoutcast = "";
                                Audio194570.this.trackInfoDescription = pendingItem.description;
                                Audio194570.this.trackInfoScrollY = 0;
                                Audio194570.this.showingTrackInfo = true;
                                Audio194570.this.showDialog(2);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String fileName = pendingItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : PLAYLIST_KEY;
                                // For example, folder "music" and file "a.mp3" give "music/a.mp3";
                                // a null or empty folder gives "a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio194570.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio194570.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // A missing title shows the track_has_no_title text.
            View trackTitle = this.trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null) {
                String trackTitleStr;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackTitleStr = this.trackInfoTitle;
                } else {
                    trackTitleStr = this.getString(R.string.track_has_no_title);
                }

                ((TextView)trackTitle).setText(trackTitleStr);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when its value is
            // non-empty, and hidden together otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so that it runs after the new text has been
                    // laid out.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio194570.this.trackInfoScrollY);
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

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when visible and removed otherwise.
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        String eventMessage;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio194570_activity_title);
                result = true;
                break;

            // The three repeat choices apply only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                eventMessage = "";
                String title;
                AudioItem item1;
                // Sharing prefers the service's now-playing text plus the shareable URI of its
                // current item. Otherwise it uses the playlist's current track. With neither, it
                // uses the TitleFormatter text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        eventMessage = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isUriShareable()) {
                        if (eventMessage.length() > 0) {
                            eventMessage = eventMessage + " ";
                        }

                        eventMessage = eventMessage + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(this.playlist.getCurrentItem());
                    eventMessage = title;
                }

                title = eventMessage;
                if (eventMessage.length() == 0) {
                    String appTitle = TitleFormatter.format(this, this.currentIndex);

                    title = this.getString(R.string.listening_to, new Object[]{appTitle});
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;

            // result stays false for both shuffle choices, so the base class also receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
                result = true;
                break;

            default:
                break;
        } // switch

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position on every pause lets refreshList restore it later.
        saveListIndex();
        retaining = false;
    }

    @Override
    public void onCreate(Bundle stateBundle) {
        super.onCreate(stateBundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio194570_activity_title);

        // The control bar is inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own id.
        final ViewStub playControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (playControlsStub != null) {
            playControlsStub.setLayoutResource(R.layout.music_controls);
            playControlsStub.setInflatedId(-1);
            View inflatedView = playControlsStub.inflate();
            if (inflatedView == null) {
                playControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next call uses it without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean hasFinishedTrackInfoUpdates = false;
        // Restores the dialog fields, the failed stream URL, the title and the refresh flags saved
        // by onSaveInstanceState; a restored pending item marks a fetch as under way.
        if (stateBundle != null) {
            this.showingTrackInfo = stateBundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = stateBundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) stateBundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                hasFinishedTrackInfoUpdates = true;
            }

            this.trackInfoTitle = stateBundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = stateBundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = stateBundle.getString("TrackInfoArtist");
            this.trackInfoYear = stateBundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = stateBundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = stateBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = stateBundle.getInt("TrackInfoScrollY", 0);
            this.statusText = stateBundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshing = stateBundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = stateBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = stateBundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the list and the service are ready; -1
            // means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playlistPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from its file
        // and any other playlist is built straight from the resource arrays. When it is loading,
        // only the flags are restored and the result arrives by broadcast.
        if (!Audio194570_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio194570_track_types, R.array.Audio194570_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, as the maximum age of the saved
                // file.
                long maximumAge = 86400000L;
                if (hasFinishedTrackInfoUpdates || this.showingTrackInfo) {
                    // A max age of 0 is passed while track info was in progress or shown.
                    maximumAge = 0L;
                }

                this.loadPlaylist(maximumAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194570/playlist_662325_661033_194570";
                expander = expander.fromResources(this, R.array.Audio194570_track_files, R.array.Audio194570_track_titles, R.array.Audio194570_track_descriptions, R.array.Audio194570_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (stateBundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio194570_track_types, R.array.Audio194570_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio194570_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adActivity = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adActivity);
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist is expanded again when the manager last reported
        // EXPANDED, or reloaded with the one-day limit when it reported SAVED.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194570_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the folder, modes and id, then asks it
     * to fill the playlist from the resource arrays and save it to the playlist file. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio194570_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();

        Audio194570_PlaylistManager.setCurrentPlaylist(expander.build());

        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194570_track_files);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194570_track_titles);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194570_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194570_track_types);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194570_playlist.json");
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(actionIntent);

        this.showRefreshProgress();
    }

    /**
     * The playlist travels through the manager's static current playlist, not the intent, so it
     * must be set before startService.
     */
    private void savePlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.action.SAVE", null, this, Audio194570_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio194570_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(actionIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
     * older than maxAgeMs.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent actionIntent = new Intent("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.action.LOAD", null, this, Audio194570_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        actionIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(actionIntent);
    }

    /**
     * Every key written here must match the key that onCreate reads back, including the spelling
     * LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, binds the cache service and registers the three local
     * receivers, then refreshes the controls. The null checks stop a repeated onStart from
     * registering twice, since onStop nulls each receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setSoundFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            setSoundFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            setSoundFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setSoundFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev661033.app662325.Audio194570.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio194570_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes the next onStart and updateControls look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's context menu. The group ids used here must match the cases in
     * onContextItemSelected, and every entry's item id is the row position.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final String[] getActivityClasses() {
        String[] result = this.getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected final String getActivityType() {
        String result = "Audio";

        return result;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);

            getEventName();
            getString(R.string.Audio194570_activity_title);
        }

    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio194570_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared helper whether ads are enabled, passing "none".
        return Audio194570.adManager.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeColorOrDefault) {

        // A background of -1 leaves the control bar's colour as it is; the theme colour is applied
        // in every case.
        if (backgroundColor != -1) {
            this.barColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.barColor);
            }
        }

        this.applyThemeColors(themeColorOrDefault);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String [] permissions, int[] grantResults) {
        // Only the first grant result is checked, since each request asks for the single storage
        // permission; the stored position in pendingType selects the track.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, so it cannot be
        // resumed twice.
        pendingIndex = -1;
        pendingType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleMenu.findItem(modeItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeMenuItem = repeatMenu.findItem(modeItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asset folder of this playlist's tracks; onCreate spells the same path out for its expander,
     * so both must stay equal.
     */
    private static final String PLAYLIST_KEY = "Audio194570/playlist_662325_661033_194570";

}
