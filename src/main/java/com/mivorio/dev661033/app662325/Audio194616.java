/*
 * Drives a playlist screen: a RecyclerView lists the tracks, and a control strip plays, pauses,
 * skips and seeks, and switches shuffle and repeat. Playback runs in a bound AudioService and
 * caching in a bound AudioCacheService; onStart binds both and onStop unbinds them. Local
 * broadcasts from the player and from Audio194616_PlaylistManager update the screen. The playlist
 * passes between this activity and the manager through setSharedPlaylist and getSharedPlaylist: it
 * is set before each save or expand request and read back when a loaded or expanded broadcast
 * arrives.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as its own button, row-click and row-context-menu listener, so the adapter and every
 * control call back into this one instance. Most view, service and playlist fields stay null until
 * onCreate, a service connection or a manager broadcast fills them, which is why nearly every
 * method checks them for null first.
 */
public class Audio194616 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so it is shared by every instance of this activity and outlives recreation;
     * shouldShowAds asks it whether ads are on for this screen, passing the "none" key.
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    /**
     * Action names of the manager's result broadcasts. onStart registers PlaylistManagerReceiver
     * for all five and its onReceive compares the incoming action against these exact strings, so
     * they must match what the manager sends character for character.
     */
    private static final String PlaylistLoaded =
            "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistNotLoaded =
            "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistSaved =
            "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistExpanded =
            "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistError =
            "com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.broadcast.ERROR";
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }
    /**
     * audio_main must contain R.id.recycler, because onCreate uses the recycler view without a
     * null check; the seekbar, control stub and banner layout are all looked up with null checks.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * The body is empty and does not call super, so leaving the app through the Home button
     * triggers nothing extra in this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Request codes 1 to 3 are the local ringtone-kind codes that requestRingtonePermission passes
     * to requestPermissions, so each case re-runs setAsRingtone for the position saved before the
     * prompt, with the matching RingtoneManager type. Only the first grant result is checked
     * because only WRITE_EXTERNAL_STORAGE is ever requested here. A denial, or an empty result
     * array from an interrupted prompt, does nothing beyond clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after every branch, including denials and codes handled by super, so a stale
        // request can never be replayed later by onActivityResult.
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
    }
    /**
     * Called by the adapter when a row is tapped; playTrack both moves the list's current index
     * and asks the service to play it.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped so -1 never reaches playTrack or the adapter lookup
        // inside it.
        if (position < 0)
            return;
        playTrack(position);
    }
    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Groups used here: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range position yields an empty menu, which the platform
        // does not show.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        // A null item still gets the sound and share entries under a generic header, but no
        // track-info entry, since there is nothing to describe.
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also needs a phone radio; hasTelephony counts a missing
        // TelephonyManager as having one, so only a reported PHONE_TYPE_NONE hides it.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A skeleton
     * playlist carrying the folder, source, stored shuffle and repeat modes, and the class-name id
     * goes into the shared slot. The intent then carries the resource ids of the four track
     * arrays, the JSON file name and a save-after-expanding flag. The refresh spinner stays until
     * the expanded broadcast or an expand error calls stopRefreshing.
     */
    private void startPlaylistExpand() {
        Intent service = new Intent("com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194616_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194616/playlist_662325_661033_194616";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same value onCreate gives an inline-built list, so lists
        // built by either route carry one id.
        expander.id = getClass().getName();
        // The shared slot is filled before startService is called, so it is already in place when
        // the service handles this intent.
        Audio194616_PlaylistManager.setSharedPlaylist(expander.build());
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194616_track_files);
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194616_track_titles);
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194616_track_descriptions);
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194616_track_types);
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194616_playlist.json");
        service.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // Shows the spinner now if the options menu exists; otherwise startRefreshing only sets
        // refreshing, and onCreateOptionsMenu replays it.
        startRefreshing();
    }
    /**
     * Creates the adapter on the first call and later only swaps in the current playlist, then
     * scrolls to the row that savePosition stored. If the service is bound, it then starts any
     * pending autoplay: the track from the launching intent or, when resumeOnLoad is set, track 0.
     * Playback starts only when the service is stopped, or paused on a different list, so a track
     * already playing or paused on this list is never restarted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio194616));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is a per-activity file, separate from the named file getPrefs opens;
        // listIndex is written there by savePosition during onPause.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // With no bound service, autoPlayTrack and resumeOnLoad stay set and onServiceConnected
        // acts on them instead, so the request is not lost when the playlist arrives first.
        if (playlist != null && audioService != null) {
            boolean isSame = false;
            if (autoPlayTrack >= 0) {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on this same list, so isSame is true, the
                // condition is false and the paused track is kept; if it were paused on another
                // screen's list, autoPlayTrack would start here.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);
                // Consumed after one attempt whether or not playback started, so later refreshes
                // such as a reload after onRestart do not replay it.
                autoPlayTrack = -1;
            } else if (resumeOnLoad) {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            } else {
                // Neither autoplay source is pending, so there is nothing to reset and the method
                // ends early.
                return;
            }
            resumeOnLoad = false;
        }
    }
    /**
     * Rebuilds the control strip from the service's state. If the service is missing or plays
     * another list, everything resets to an idle look: disabled seekbar, 0:00 times, the no-track
     * title, a blinking time and a list redraw. Otherwise the seekbar range, position, title and
     * total time come from the service, and the once-a-second progress updater starts while it
     * plays.
     */
    private void updateControls() {
        // Looked up again on every call because onStop sets seekBar to null and nothing else
        // restores it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isOwnPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                // The redraw lets rows drop any now-playing marking once this list is no longer
                // the one the service plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is copied in only when the title view is not cached yet
                    // or the status still reads no-track, so an error message or stream text set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0 and
                    // 0:00 rather than passed to the formatter.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again for the label; -1 falls back to 0:00, while the
                    // seekbar maximum above keeps whatever value the first read returned.
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // progressUpdater reposts itself each second while playing, so this call
                    // starts that chain after a redraw.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the old one on each redraw. User drags always move the
                // time label, but seek the service only when it is playing this list; changes made
                // by code, with fromUser false, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isOwnPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlaybackButtons(isPlaying);
            }
        }
    }
    /**
     * True when the URL differs from the last one whose stream-status fetch failed, so
     * onPrepareDialog does not fetch again a URL that just failed; null is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }
    /**
     * The base class's ads load first, then the banner goes into contentAdLayout; onCreate also
     * calls showBanner directly on the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        // Load banner if one exists.
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, bannerLayout);
    }
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private final int REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Local kind code, 1 ringtone, 2 notification or 3 alarm, and list position of a sound request
     * waiting on a permission prompt or the settings screen; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtonePosition = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int currentTrackIndex = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    private int backgroundColor;
    /**
     * Tint for the main controls and text; applyThemeColors replaces these starting values during
     * onCreate and again from applyToolbarColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private Toast toast = null;
    /**
     * serviceBinding is set when bindService is issued and serviceBound once the connection
     * arrives; onStart checks both so a bind in progress is not repeated, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries; the three sound entries start off and share starts
     * on, and each is checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * needRefresh means the playlist can be expanded, so the options menu keeps its refresh item;
     * refreshing records that the spinner should appear once that item exists. Both are saved
     * across recreation.
     */
    private boolean needRefresh;
    private boolean refreshing;
    private boolean playlistExpandable;
    private boolean resumeOnLoad;
    private boolean timeVisible = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The running track-info fetch and the item it describes; cancelling the progress dialog and
     * onDestroy both cancel the task, and onSaveInstanceState saves the item so the fetch can
     * restart after recreation.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    private String statusText;
    private CacheCallbacks titleTimer;
    private CacheSyncTask infoTask;
    private View trackInfoView;
    /**
     * Whether the info dialog is showing, and its saved scroll offset; with the info* strings
     * below, these let onPrepareDialog refill dialog 2 after the activity is recreated.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    /**
     * Last stream URL whose status fetch failed with code -1 or -3; volatile, so a write from
     * another thread is seen by the UI thread's read in isNewHtml.
     */
    volatile String lastBadHtml;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private boolean retainingInstance;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    // Toggles the current time view so it blinks.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the flag before flipping it, so successive ticks alternate between
                // visible and invisible.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * In-process broadcasts only; set in onCreate and used by onStart and onStop to register and
     * unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Posted on the seekbar's queue; it stops rescheduling once the service no longer plays, and
     * returns at once after onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                // The -1 is passed to the seekbar as it is, and the seekbar clamps it to its
                // minimum of 0.
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Named file holding the shuffle and repeat settings; unlike getPreferences it does not depend
     * on the activity class, so any code opening the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Puts the current playlist in the shared slot, then asks the manager to write it to
     * Audio194616_playlist.json; the slot must be filled before the request, as in
     * startPlaylistExpand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.action.SAVE", null,
                this, Audio194616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194616_playlist.json");
        Audio194616_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    /**
     * maxAge is how old the saved file may be, in milliseconds; onCreate passes 0 while a
     * track-info dialog is being restored and 86400000 otherwise, and onRestart passes 86400000.
     * Results come back as the loaded or not-loaded broadcasts, and not-loaded triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194616.PlaylistManager.action.LOAD", null,
                this, Audio194616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194616_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's own preferences; refreshList reads back only listIndex. NO_POSITION, as when no
     * row is fully visible, is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefEditor.commit();
                }
            }
        }
    }
    /**
     * True only when both exist and the service is playing this very playlist; most control
     * updates and every player broadcast are gated on it.
     */
    private boolean isOwnPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * The label is made visible right after the timer starts, so the blink begins from a shown
     * state.
     */
    private void startTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Takes platform RingtoneManager type constants, not the local codes 1 to 3; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * Checks WRITE_EXTERNAL_STORAGE. If it is granted, the local code maps to a RingtoneManager
     * type and setAsRingtone runs at once; otherwise the request is saved and the permission is
     * asked for, after an explanation dialog when the platform says a rationale is due. The local
     * code doubles as the permission request code, which onRequestPermissionsResult maps back to a
     * type.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtonePosition = position;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK asks for the permission and keeps the pending request for the
                                // result callback; any other button, and cancelling the dialog,
                                // drops it.
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio194616.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        return;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingRingtonePosition = -1;
                                    }
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingRingtonePosition = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
                return ;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                return ;
            }
        }
        else
        {
            // The local code 3 maps to TYPE_ALARM, whose platform value is 4, so the codes are
            // mapped rather than passed through; an unknown code sets nothing.
            switch (ringtoneType) {
                case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
        }
    }
    /**
     * Saves the request, then on OK opens the system screen where the user can let this package
     * write system settings. onActivityResult resumes through requestRingtonePermission once
     * canWriteSettings returns true; any other button or a cancel drops the request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingRingtonePosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }
    private static final String SHARE_MIME = "text/plain";
    /**
     * Before API 23 the write-settings permission is granted at install time, so it counts as
     * held; from API 23 the per-app runtime switch is checked.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    /**
     * Devices without a phone radio report PHONE_TYPE_NONE; a null manager is counted as a phone
     * so the ringtone entry is not hidden by mistake.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * The same listener handles both buttons, so callers switch on whichButton; the back key and
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Applies the mode to the activity's list and to the service's list, then stores it under
     * PLAYLIST_MODE, where getShuffleMode reads it first. In shuffle mode the activity's list
     * shuffles first; the service's list shuffles only when there is no activity list or
     * hasSameOrder reports a different order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.shuffleMode = shuffleMode;
            // Example: with no local playlist, a service list being switched to SHUFFLE is
            // shuffled here; switching to SEQUENTIAL changes the mode on both lists without
            // reordering either.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentList.hasSameOrder(playlist)))
                currentList.shuffle();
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
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * White counts as no bar color and leaves the control strip background alone; the accent goes
     * on to applyThemeColors, where white likewise means use the toolbar theme's text color.
     */
    @Override
    protected final void applyToolbarColors(int barColor, int accentColor) {
        if (barColor != Color.WHITE) {
            backgroundColor = barColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(accentColor);
    }
    /**
     * primaryColor comes from the accent or, when the accent is white, from the toolbar theme's
     * text color. secondaryColor is derived from the theme and the primary color, and falls back
     * to primary when the theme attribute is missing. Primary tints play, pause, prev, next and
     * the title and time texts; secondary tints the shuffle and repeat indicators until
     * updateRepeatIcon and updateShuffleIcon retint them by mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
        }
        else {
            primaryColor = accentColor;
        }
        // Fallback for when the toolbar_theme attribute resolves to 0, so the indicators then
        // share the primary tint.
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), primaryColor);

        ImageView img = findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }
    /**
     * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in primary,
     * and ALL_TRACKS the plain icon in primary; the setColorFilter call after the switch applies
     * the chosen tint. Any other mode falls back to the off look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        int primary;
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    primary = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    primary = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    primary = primaryColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(primary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * SHUFFLE keeps the current drawable and only switches to the primary tint; SEQUENTIAL resets
     * the icon and uses secondary, so an active shuffle stands out from the off state.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        int primary;
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SHUFFLE: {
                    primary = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    primary = secondaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(primary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Reuses one Toast, so quick mode changes update the text of a single toast instead of
     * creating a new one for each message; empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Inflates the control strip, wires the buttons and list, restores dialog and refresh state
     * from the bundle, then gets a playlist. An expandable playlist is loaded from file by the
     * manager service; any other is built directly from the resource arrays and shown at once.
     * When the manager is already loading or expanding, nothing new starts and only the spinner
     * resumes if an expand is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194616_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id, music_controls, on the inflated view, which
            // applyToolbarColors looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Lazy lookups tolerate fields that are already set; updatePlaybackButtons repeats the
        // same pattern, so either path can run first.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Rows have a fixed size, so the list can skip relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is also true when a fetch was in progress, with GettingTrackInfo
            // saved, so the load below asks for a file of any age, not one at most a day old.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match those in onSaveInstanceState exactly, including LastBad7Html,
            // or the restored values come back null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before any service connects, so rotation does not
            // flash the no-track text.
            if (statusText != null)
                setTrackTitle(statusText);
            // Saved refreshing and needRefresh let onCreateOptionsMenu show the refresh item and
            // its spinner again after recreation.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        resumeOnLoad = false;
        // When the manager is idle, chooses between loading the saved file and building the list
        // inline from resources.
        if (!Audio194616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194616_track_types,
                    R.array.Audio194616_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog passes 86400000 ms; a rotation while the
                // info dialog was showing passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Inline build: the asset folder and the four resource arrays give the tracks, and
                // the stored modes and the class-name id are applied, as in startPlaylistExpand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194616/playlist_662325_661033_194616";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio194616_track_files,
                        R.array.Audio194616_track_titles, R.array.Audio194616_track_descriptions,
                        R.array.Audio194616_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                // Built synchronously, so the list appears before the service connects;
                // needRefresh is not set on this path, so the options menu drops the refresh item
                // unless a restored bundle set it.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // flags restored from the bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio194616_track_types, R.array.Audio194616_track_files);
            // Resumes the spinner for an expand that was started before recreation and is still
            // running.
            if (Audio194616_PlaylistManager.isExpanding(this))
                startRefreshing();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, bannerLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // White means derive from the toolbar theme, so the controls get theme colors before any
        // toolbar callback supplies an accent.
        applyThemeColors(Color.WHITE);
    }
    /**
     * Decodes the group id as the action and the item id as the row position. Sound options pass
     * through the write-settings step when the app cannot write system settings, then through the
     * storage-permission step. Groups 11 to 19 act on a row's cache and playback: download and
     * play, download only, cancel download, play, pause, stop, reset progress and delete the
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 means the item carries no row, so the base class handles it.
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        // Dialog 3 is the getting-track-info progress dialog; onPrepareDialog
                        // starts the background fetch for pendingItem when it is shown.
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound kinds check their switch again here, since the menu entry may have been built
            // under different conditions.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            String message = describeTrack(trackInfo);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        TitleFormatter.format(this, currentTrackIndex));
                            // Shares plain text through the system chooser built from ACTION_SEND;
                            // errors show a long toast and send nothing.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType(SHARE_MIME);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 11: {
                if (playlist == null)
                    break;
                AudioItem trackInfo = playlist.getItem(position);
                // Live streams and items not marked downloadable are skipped, as they cannot be
                // cached as files.
                if (trackInfo == null || !trackInfo.isDownloadable() || trackInfo.type.isLiveStream())
                    break;
                // A fresh request code per call matters: with flags 0, an existing PendingIntent
                // for an equal intent and code would be returned with its old extras, here the old
                // track index.
                int requestCode = IdGenerator.next();
                Playlist list = playlist;
                String title = trackInfo.title;
                Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                if (list != null)
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", list.id);
                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio194616_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                // A nested PendingIntent that starts the manager's load of the playlist file
                // travels with the play request, along with the list id and the manager's action
                // prefix.
                Intent loadIntent = Audio194616_PlaylistManager.buildLoadIntent(this, "Audio194616_playlist.json");
                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // Uses the bound cache service directly when connected; otherwise it starts the
                // cache service with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                if (cacheService != null) {
                    cacheService.download(trackInfo.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackInfo.uri);
                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                break;
            }
            // Download only: the same checks as group 11, but nothing is played when it finishes.
            case 12: {
                if (playlist == null)
                    break;
                AudioItem trackInfo = playlist.getItem(position);
                if (trackInfo == null || !trackInfo.isDownloadable() || trackInfo.type.isLiveStream())
                    break;
                if (cacheService != null) {
                    cacheService.downloadFile(trackInfo.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackInfo.uri);
                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs the bound service; with no connection the request is dropped.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null)
                        cacheService.cancelDownload(trackInfo.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this activity's; other rows are left untouched.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the stored progress to 0. For the current track of this list it also seeks
            // the player to the start and turns autoplay off; for other rows only the cache record
            // changes. The list redraws only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deleting falls back to a DELETE intent to the cache service when it is not bound,
            // like the download groups.
            case 19: {
                if (playlist == null)
                    break;
                AudioItem trackInfo = playlist.getItem(position);
                if (trackInfo == null)
                    break;
                if (cacheService != null) {
                    cacheService.deleteCachedFile(trackInfo.uri);
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackInfo.uri);
                    startService(deleteIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
     * no offset is written and onCreate's read defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is running; onCreate treats its presence as a
        // pending dialog restore.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Play hands the activity's playlist to the service and starts at the list's current index.
     * Prev and next go through the service when it plays this list and otherwise only move the
     * local current index and redraw. Shuffle toggles between its two modes; repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Replaces the service's playlist even when it was playing another screen's list,
                // so Play always plays this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio194616.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio194616.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio194616.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isOwnPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        Audio194616.this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without the service, prev and next only move the highlighted current track; Play
                // then starts from that index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isOwnPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio194616.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }
    /**
     * The stored preference wins. Because valueOf returns a constant or throws, and never returns
     * null, the fallbacks below apply only when getPrefs returns null. A missing key gives
     * SEQUENTIAL through the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF; a stored name that is not
     * a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Pushes the mode to the service and to the local list, retints the indicator, stores
     * REPEAT_MODE for getRepeatMode, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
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
     * Swaps the refresh item's view for a progress layout. Before onCreateOptionsMenu has run it
     * only records the request in refreshing, which that method replays.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshing = false;
        } else {
            // No menu item yet; show the progress once the menu is created.
            refreshing = true;
        }
    }
    /**
     * Clearing the action view restores the item's normal icon; refreshing is cleared even without
     * an item, so a spinner requested earlier is never shown later.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshing = false;
    }
    /**
     * After the write-settings screen, the saved request resumes through the storage-permission
     * step if the grant is now held; without it the request is dropped. The result code is ignored
     * because canWriteSettings gives the actual state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtonePosition != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingRingtonePosition);
            } else {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194616_activity_title);
    }
    /**
     * Share is forced into the action bar with its icon when shareMenuVisible is set. Refresh
     * stays only for expandable playlists, and its item is kept in refreshMenuItem so the spinner
     * can be attached to it; a pending spinner request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Cancels any track-info fetch so its callback no longer has a pending task to finish, drops
     * the service reference and stops the blink timer before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }
    /**
     * Refresh saves the scroll position first, so refreshList can restore it after the expand.
     * Repeat entries count as handled only when a playlist exists. Stop sends the stop action to
     * the service and is always handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh: {
                savePosition();
                startPlaylistExpand();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text wrapped in listening_to, with the item URI
            // appended when shareable. Otherwise it describes the list's current item, and as a
            // last resort formats currentTrackIndex. Example: title T and a shareable URI U give
            // listening_to(T) followed by a space and U.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is appended even when there is no title, giving a message that is
                    // just the URI.
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            TitleFormatter.format(this, currentTrackIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(SHARE_MIME);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio194616.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }
        return false;
    }
    /**
     * savePosition runs on every pause, so the list position and playback state survive both
     * recreation and a return from the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }
    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens; repeat modes other than one-track or all-tracks show as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItems = menu.findItem(R.id.shuffle_mode);
        if (shuffleItems != null) {
            SubMenu subMenu = shuffleItems.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mi = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        MenuItem repeatItems = menu.findItem(R.id.repeat_mode);
        if (repeatItems != null) {
            SubMenu subMenu = repeatItems.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Dialog 2 fills the info view from the info fields, hiding each heading, divider and text
     * trio whose value is empty. Dialog 3 starts a background fetch for pendingItem: a stream
     * status page for live streams, embedded tags for bundled assets, or a remote read for other
     * URIs. Each path ends by removing dialog 3 and showing dialog 2, posted through handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // trackInfoView exists only after onCreateDialog(2) has inflated it, so nothing is filled
        // before the first creation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows the track_has_no_title text instead of a blank
                    // line.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream status and description each hide their whole trio
                // when empty, so a stream shows no blank artist or album rows.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the description's
                        // height is known; infoScrollY restores the offset saved across
                        // recreation, and showing new info resets it to 0.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams take the status-page route; all other items go through a
                // TrackInfoListener.
                if (item.type.isLiveStream()) {
                    // A URL that just failed is not fetched again; the dialog shows the title and
                    // description with empty stream info instead.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only failures with codes -1 or -3 record the URL as bad, which
                                // makes isNewHtml skip it on the next request.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and remote fetches; it clears the pending state at once and
                // posts the dialog switch to handler, which runs it on the UI thread.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    infoTitle = item.title;
                                    // Tag values from the fetch win; with no result the item's own
                                    // metadata is used. Example: info null gives the artist from
                                    // item.artist; info present gives info.artist even when it is
                                    // empty.
                                    infoAlbum = info != null ? info.album : item.album;
                                    infoArtist = info != null ? info.artist : item.artist;
                                    infoYear = info != null ? info.year : item.year;
                                    // Set to empty so the stream-status trio stays hidden for
                                    // ordinary tracks.
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets sit under the playlist folder, so the path is the folder, a slash
                // and the item's uri; a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio194616/playlist_662325_661033_194616";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any non-asset, non-stream item is read from its URI by RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when there is no pending item, as after a fetch has already finished; the
            // progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    /**
     * Dialog 2 inflates trackInfoView when it is created, and onPrepareDialog fills it on each
     * show. Closing it with OK or by cancelling clears showingTrackInfo, so a later save does not
     * bring it back. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and the dialog removed; with no task
                        // the cancel just dismisses it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * On return from the background, picks up manager work that finished while the activity was
     * stopped: an EXPANDED status runs the expand again, and a SAVED status reloads the file with
     * a one-day maximum age. Non-expandable lists skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194616_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    private int displayRotation = -1;
    /**
     * Binds the audio service with a START intent and binds the cache service, registers the three
     * local receivers, then redraws the controls. Each receiver field doubles as a registered
     * flag: non-null means registered, and onStop sets it back to null after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag is set before bindService so a second onStart, or playTrack, does not
        // bind again before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            {
                Intent service = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null,
                        Audio194616.this, AudioService.class);
                service.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(PlaylistLoaded);
            playlistFilter.addAction(PlaylistNotLoaded);
            playlistFilter.addAction(PlaylistSaved);
            playlistFilter.addAction(PlaylistExpanded);
            playlistFilter.addAction(PlaylistError);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Draws the controls from whatever state exists now; onServiceConnected redraws them once
        // the service binds.
        updateControls();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * undoes what onStart set up. Setting seekBar to null makes progressUpdater stop touching the
     * view, and trackTitleView is looked up again on the next title change.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio194616_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }
    /**
     * Background pass that reconciles each playlist item's cache record with the file system and,
     * when the player is bound, with playback. With the player it also marks the displayed track's
     * cache state from the playback state and moves other PLAYING or STREAMING records to STOPPED.
     * The result tells whether any record changed, which triggers one list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio194616 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean update = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A pinned or downloaded file counts as present only while caching is on, so
                // turning caching off unpins every record on the next pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean tryAgain = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is compared instead, so no row
                    // counts as the displayed track.
                    final AudioItem item = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackInfo = activity.playlist.getItem(index);
                        if (trackInfo == null)
                            continue;
                        String url = trackInfo.uri;
                        boolean trackIsDisplayed = trackInfo.isSameAs(item);
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // Pinned records lose the pin when caching is off or the file is gone.
                            if (cacheItem.pinned) {
                                boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setPinned(url, false);
                                    update = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED record is pinned when its file exists and
                                // caching is on; otherwise it is reset to NONE, and either way
                                // counts as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setPinned(url, true);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    update = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued items are requested again, skipping
                            // live streams and items not marked downloadable.
                            if (tryAgain && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
                                    activity.cacheService.downloadFile(trackInfo.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentTrack || !trackIsDisplayed)) {
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }
                        if (currentTrack && trackIsDisplayed) {
                            AudioCacheService service = activity.cacheService;
                            // Playing maps to STREAMING or PLAYING, and paused to PAUSED; any
                            // other player state leaves the record alone.
                            CacheItem.CacheState cacheState = activity.audioService.isPlaying()
                                    ? (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                                    : (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);
                            if (cacheState != null) {
                                service.updateStatus(url, cacheState);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file and pin checks run, so no state is moved to
                    // STOPPED.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem trackInfo = activity.playlist.getItem(index);
                        if (trackInfo == null)
                            continue;
                        String url = trackInfo.uri;
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setPinned(url, false);
                                    update = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setPinned(url, true);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(update);
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * A cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the dialog text for a stream: the item title plus the current song after a blank
     * line, and a status block of online state, listener counts, peak, maximum and bitrate. The
     * empty sentinel, compared by reference, yields just the title and no status block. Example:
     * title Radio and song Tune give Radio, a blank line, then Tune.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            infoTitle += lineSep + lineSep + shoutcastInfo.getSongTitle();
                    } else {
                        infoTitle = item.title;
                    }
                    String workStr = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        workStr += getString(shoutcastInfo.streamStatus == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep;
                        workStr += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep;
                        workStr += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineSep;
                        workStr += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineSep;
                        workStr += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    infoShoutcast = workStr;
                    // Artist, album and year are blanked for streams so onPrepareDialog hides
                    // those rows.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Sets the list's current index, then asks the service to play that index with the activity's
     * playlist. The adapter lookup acts as the guard: with no adapter or no item at the index,
     * nothing is sent. When the service is not bound, it binds with the same play intent;
     * otherwise the controls are redrawn.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(selectedIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null,
                    Audio194616.this, audioService.getClass());
            service.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", selectedIndex);
            startService(service);
            // Setting this to null makes the next updateControls take the title from the service
            // rather than keep the old text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }
    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // When the service plays a list that the old activity list does not match but that is the
        // same as newList, the current track is found again in newList, first by item and then by
        // URI, so a reloaded file keeps the playing track. A service list unrelated to newList
        // makes the method return without handing it over. Otherwise the service's playback state
        // is copied, and the list is set with startIndex 0.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList))
                        return;
                    int currTrackIdx = serviceList.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the player
                    // holds; otherwise the track is looked up in newList.
                    if (currTrackIdx == -1 || !AudioItem.areSame(serviceList.getItem(currTrackIdx),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currTrackIdx = newList.indexOf(currentTrack);
                            if (currTrackIdx == -1)
                                currTrackIdx = newList.indexOfUri(currentTrack.uri);
                        } else {
                            currTrackIdx = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newList's own current index unchanged.
                    if (newList.isValidIndex(currTrackIdx))
                        newList.setCurrentIndex(currTrackIdx);
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-stream track,
     * and a phone radio when the kind is ringtone; each failure shows a long toast.
     * SetRingtoneService does the work, given the item, the playlist's asset folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(Audio194616.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackInfo = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
        if (trackInfo == null) {
            Toast.makeText(Audio194616.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackInfo.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Audio194616.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", trackInfo);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    /**
     * Formats the title followed by the non-empty parts of artist, album and year in parentheses,
     * appends the URI when it is shareable, and falls back to the bare URI when there is no title.
     * Example: title T, no artist, album A and year Y give T (A, Y). The result always goes
     * through listening_to, even when the description is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean artist = false;
                boolean album = false;
                boolean year = false;
                if (item.artist != null && item.artist.length() > 0)
                    artist = true;
                if (item.album != null && item.album.length() > 0)
                    album = true;
                if (item.year != null && item.year.length() > 0)
                    year = true;
                if (artist || album || year) {
                    String metadataStr = title + " (";
                    if (artist) {
                        metadataStr += item.artist;
                        if (album)
                            metadataStr += ", " + item.album;
                        if (year)
                            metadataStr += ", " + item.year;
                    } else if (album) {
                        metadataStr += item.album;
                        if (year)
                            metadataStr += ", " + item.year;
                    } else if (year) {
                        metadataStr += item.year;
                    }
                    metadataStr += ")";
                    title = metadataStr;
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // URI.
                description = item.isUriShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }
    /**
     * statusText is kept even when the view is missing, so it can be saved and restored; the view
     * is looked up lazily because onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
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
        }
    }
    /**
     * Loaded and expanded results both adopt the manager's shared playlist, apply the stored
     * shuffle and repeat modes, sync the service and redraw. A loaded list is also saved back and
     * the controls redrawn; an expand clears the spinner. A not-loaded result falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistLoaded.equals(action))
            {
                // True when the service is bound and either has no list or has one the old
                // activity list is the same as; it is computed before playlist is replaced.
                // Example: another screen's list is playing, so it is false and the service keeps
                // that list.
                boolean replacePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio194616_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused list of this activity shows a steady time rather than a blinking
                    // one.
                    if (audioService != null && isOwnPlaylistActive())
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.stop();
                        }
                }
            } else if (PlaylistNotLoaded.equals(action)) {
                startPlaylistExpand();
            } else if (PlaylistExpanded.equals(action)) {
                boolean replacePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio194616_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if (PlaylistSaved.equals(action)) {
            } else if (PlaylistError.equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an expand error needs handling here, to clear the spinner; the other
                    // statuses change nothing on screen.
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isOwnPlaylistActive())
                return;
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                // Preparing shows the pause button and a blinking 0:00; Playing redraws all
                // controls; Paused shows play and a steady time; Stopped resets the time to 0:00,
                // shows play and clears a real title.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlaybackButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlaybackButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinkTask != null)
                            blinkTask.stop();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        startTimeBlink();
                        // A track title is cleared, but the no-track text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the marking of the current track follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                        adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while stopped, a real title replaces the
                // current text with an empty string.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                setTrackTitle(title);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this activity's list. Example: another screen's list is playing, so
     * play stays visible here.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        isPlaying = isPlaying && isOwnPlaylistActive();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    /**
     * Takes the service instance from the binder's serviceRef and marks it bound, then points it
     * at its current data file and preloads this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194616_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            titleTimer = null;
        }
    };
    /**
     * Once bound, redraws the controls, then reconciles playlists. A service with no list or an
     * empty one gets this list. A service already playing the same list becomes the source of
     * truth, and the adapter switches to the service's object so row states match. Any pending
     * autoplay request then plays.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused list of this activity shows a steady time, as in the paused-state
            // broadcast.
            if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // After this, the activity and the service share one object, so index changes
                    // from either side show in both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // The bound service is the last prerequisite here, so a request that refreshList
                // could not run is carried out now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeOnLoad = false;
                } else if (resumeOnLoad) {
                    playTrack(0);
                    resumeOnLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the bound flag; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
}
