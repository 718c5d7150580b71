/*
 * Runs the playlist screen for one set of audio tracks: a RecyclerView of tracks, a control bar
 * with play, pause, previous and next buttons, a seek bar, shuffle and repeat toggles, and a
 * context menu for each row. Playback is handed to a bound AudioService and downloads to a bound
 * AudioCacheService. Both bindings and three local broadcast receivers are set up in onStart and
 * torn down in onStop, and the receivers feed service and playlist-manager events back into the
 * UI. The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio194610_PlaylistManager, whose broadcasts replace the local copy and hand it
 * to the service. Shuffle and repeat choices are kept in shared preferences and applied to both
 * the local and the service playlist. Track details are fetched by background tasks behind
 * progress dialog 3 and shown in info dialog 2.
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
 * The adapter reports row taps and context-menu requests back here, and this activity is also the
 * click listener for every control-bar button, so onClick tells them apart by view id.
 */
public class Audio194610 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Starts at -1 and is passed to TitleFormatter.format to build the fallback share text when no
     * title can be formed.
     */
    int playingIndex = -1;
    private static boolean initialized = true;
    /**
     * Shared by all instances and consulted only by shouldShowAds, with the fixed key "none".
     */
    private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, stored even when the title view is not found yet. It is
     * compared with the no_track placeholder to decide whether incoming titles may overwrite it,
     * and it is saved and restored across recreation.
     */
    private String statusText;
    private int controlsColor;
    /**
     * Set when a bindService call for the audio service has been issued and not yet undone. It
     * stops onStart from binding a second time while the first connection is pending, and onStop
     * clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * One fixed preferences file holds the shuffle and repeat settings. It is separate from
     * getPreferences, which refreshList and saveListIndex use for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist first, then to the service's playlist, then updates
     * the toggle icon, saves the mode name and shows the toast when one is given. A null or empty
     * toast text shows nothing, which the menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
            // The service copy is reshuffled only when its order differs from the local copy. When
            // both references point at one Playlist, the local shuffle already reordered it and
            // hasSameOrder holds, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once,
                // including from onPrepareOptionsMenu.
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The saved preference wins, with SEQUENTIAL as the default name when nothing was saved. Enum
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when getPrefs returned null. Then the mode comes from the local playlist,
        // else the service, else SEQUENTIAL.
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
     * Pushes the repeat mode to the service and the local playlist, repaints the indicator, saves
     * the mode name and shows the optional toast, in the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. The playlist and service fallbacks run only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Content view of info dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved while the dialog is open and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. Each field is set before showDialog(2) and survives
     * recreation through the saved state; empty values hide their sections.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    AudioItem pendingInfoItem;    // non-null if there's a pending track info request
    /**
     * The running info fetch. Cancelling progress dialog 3 or destroying the activity cancels it
     * and drops the reference.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status fetch failed with code -3 or -1; isNewBadHtml skips
     * fetching it again. It is volatile so that a write from the fetch callback is seen on other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Request code and track index of a set-as-sound action waiting on a permission or settings
     * screen. -1 in both means nothing is pending, and every path that finishes or abandons the
     * action puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * One Toast is reused and only its text changes, so quick repeated taps on a toggle replace
     * the message on screen instead of queueing several toasts.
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
     * OK and Cancel both go to the same listener, which tells them apart by its which argument.
     * Back or a tap outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClick)
                    .setNegativeButton(android.R.string.cancel, onClick)
                    .setOnCancelListener(onCancel);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Treats the device as a phone unless telephony reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone. This gates the ringtone menu item and setting a
     * ringtone.
     */
    private boolean isCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Both start as the same translucent white until applyThemeColors replaces them from the theme
     * or the toolbar colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A baseColor of -1 means the text colour of the toolbar theme is used. If the theme attribute
     * is missing, activeColor keeps its previous value. Play, pause, previous, next, title and
     * both time labels get activeColor, and the shuffle and repeat indicators get the dimmer
     * inactiveColor.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                baseColor = ThemeUtils.getTextColor(themedContext);
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }
        // Without a toolbar theme the indicators simply use the active colour. With one, the
        // theme's secondary text colour is derived with activeColor passed in.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }
        // Update interface items with the active color
        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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
            textView.setTextColor(activeColor);
        }
    }

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * startProgressWhenReady remembers a request to spin it that arrived before the menu existed;
     * it is saved across recreation and consumed by onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Swaps the refresh item's icon for the progress action layout. Before onCreateOptionsMenu has
     * run there is no item, so the request is only recorded for later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Restores the refresh icon and drops any deferred request, so a later menu creation does not
     * start a spinner for finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the AudioService binder. On connect it refreshes the UI, lines up the playlists and
     * runs any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's serviceRef. Since get() may yield null, the
            // following steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused session on this playlist makes the current-time label blink as soon as the
            // screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Make our local copy of the playlist match the service copy
            // Then pass the service the copy of the now-matching playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Play a newly requested track immediately, or the first track if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons follow the saved preferences, not whichever playlist the service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and audioService keeps its last reference. playTrack uses
            // the flag to bind again.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private Playlist playlist;
    private boolean pendingAutoPlay;

    /**
     * On connect the cache service is given two fixed file names: one through setCurrentFile and
     * one through preload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194610_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // pendingCache is dropped along with the connection.
            pendingCache = null;
        }
    };

    private boolean cacheConnected;
    private AudioCacheService cacheService;

    /**
     * The time and title setters look their views up lazily and cache them. onStop and playTrack
     * null titleView, so the next call finds it again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive colour. SHUFFLE keeps the current
     * drawable and uses the active colour. The default branch covers any other enum constant.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, and both repeat modes are drawn in the active colour at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the local cursor to index, then plays only if the adapter has that row and the service
     * is known. The service gets this playlist and a play intent with the index. startService
     * keeps it running after the activity unbinds. If the binding was lost, the same intent
     * rebinds; otherwise the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudio.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            startService(playAudio);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playAudio, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when the info dialog is involved, and
     * DAY_IN_MILLIS, 86,400,000, otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadList = new Intent("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.action.LOAD", null,
                this, Audio194610_PlaylistManager.class);
        loadList.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadList.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadList);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is in progress and
     * the service holds this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean inProgress) {
        boolean thisPlaylist = inProgress && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either side is null; otherwise it uses Playlist.isSameAs on the local and the
     * service playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. When the service
     * holds this playlist, the bar's maximum becomes the track duration and its progress the
     * position, and a position of -1 shows 0:00. Otherwise the bar is disabled and the labels and
     * title reset to their placeholders.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no real title is
                    // shown, so a title set earlier by a broadcast survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. progressUpdater keeps reposting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh. It seeks only on user drags, so the
                // setProgress calls from the progress loop and broadcasts do not echo back to the
                // service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            // The time label follows the thumb even when the seek is not sent
                            // because another playlist is active.
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service currently holds this playlist, so events from
     * another list's playback do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. A null or unknown string
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the position visible but starts the time-label blink. Playing
                    // and Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing starts a new track, so the title is refreshed and the position
                    // reset to 0:00 before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On Stopped the title is blanked, unless it already shows the no_track
                    // placeholder, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so that per-track state shown by the adapter
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Service errors take over the title line. A missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Created with the activity on the main thread. Task callbacks use it to post dialog changes
     * there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks pendingCache;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    private boolean blinkVisible = false;
    /**
     * On each tick the current-time label flips between visible and invisible. blinkVisible holds
     * the state for the next tick, and stopTimeBlink forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and updates the bar and label. A position of -1 shows 0:00. The
     * runnable reposts itself every 1000 ms only while the service reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Does nothing until the time view has been found, because stopping the blinker without
     * restoring the label could leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True while info dialog 2 should be visible. It is set just before showDialog(2), cleared by
     * the dialog's OK and cancel, and saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set while a configuration change is retaining state, and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Track to start from the launching intent's AutoPlayTrack extra, -1 for none.
     * onServiceConnected or refreshList consumes it, whichever can act first.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the screen in order: controls, list, restored state, launch extras, playlist source,
     * ads, then colours. Restored state must come before the playlist decision because the saved
     * info flags set the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194610_activity_title);

        // The control bar is inflated into the stub. NO_ID leaves the inflated root with the id
        // declared in the music_controls layout, and the stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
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

        // Rows are treated as not changing the RecyclerView's own size, which spares relayout when
        // the adapter's data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;
        // Restores dialog, title and menu flags. A track-info request still pending counts as
        // showing info, so the playlist load below is asked for a fresh copy.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showingInfo = true;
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
        } else {
            showingInfo = false;
        }

        // Launch extras: AutoPlayTrack picks a row to start once the service is available.
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading, for example after a rotation, no second load is
        // started. Only the menu flags are restored and, if it is expanding, the refresh spinner.
        boolean loadingPlaylist = Audio194610_PlaylistManager.isLoading(this);
        if (!loadingPlaylist) {
            // Expandable playlists come from the manager service asynchronously. Others are built
            // here from the four resource arrays with the saved modes and the class name as id,
            // and then shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194610_track_types, R.array.Audio194610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194610/playlist_662325_661033_194610";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio194610_track_files,
                        R.array.Audio194610_track_titles,
                        R.array.Audio194610_track_descriptions,
                        R.array.Audio194610_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a recreated activity the flags restored from the bundle stand, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194610_track_types, R.array.Audio194610_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio194610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdHolder);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until applyToolbarColors supplies
        // explicit ones.
        applyThemeColors(-1);
    }

    /**
     * A background colour of -1 leaves the control bar's background unchanged. The toolbar colour
     * goes to applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int toolbarColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Saves the info-dialog fields and flags. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View dialogScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (dialogScrollView != null) {
                    trackInfoScrollY = dialogScrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Clears the pending request, then on the main thread removes progress dialog 3, fills the
     * fields and opens dialog 2. With track title "Radio" and stream song "Tune" the title becomes
     * "Radio", two line separators, then "Tune". A null info, or the very ShoutcastInfo.empty()
     * instance, leaves the stream section empty.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info;
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        info = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                track.title + nl + nl + shoutcastInfo.getSongTitle() : track.title;
                        // Stream details are five lines: online or offline status, then current
                        // and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        info = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from the URI that last failed. A null URI never
     * triggers a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the action, then checks storage permission. If missing, either shows a rationale
     * whose OK requests the permission with pendingType as the code, or requests it directly;
     * onRequestPermissionsResult finishes the job. If already granted, the request code picks the
     * RingtoneManager type and the pending values are cleared.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio194610.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package.
     * onActivityResult with REQUEST_WRITE_SETTINGS then rechecks and resumes through
     * requestSetAsSound with the stored pending values. Declining or cancelling clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestModifySystemSettings
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestModifySystemSettings.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(requestModifySystemSettings, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                });
    }

    /**
     * The menu group picks the action and the item id carries the row index, matching how
     * onCreateItemMenu adds entries. For example, "notification sound" on row 4 arrives as group
     * 2, id 4. An item id of -1 and unknown groups go to the superclass. Every known group ends by
     * returning true, even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = -1;
        int groupId = item.getGroupId();
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audio = null;
        switch (groupId) {
            case 1:
                // Set as ringtone
                trackIndex = menuItemId;
                if (ringtoneEnabled) {
                    // With settings access already granted, the next step is the storage
                    // permission. Otherwise the settings screen comes first and the storage step
                    // follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                // Set as notification
                trackIndex = menuItemId;
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                trackIndex = menuItemId;
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    onShareItem(menuItemId);
                }
                return true;

            // Only records the track and shows progress dialog 3. The fetch itself starts in
            // onPrepareDialog for id 3, so a recreated dialog can restart it from the saved
            // pendingInfoItem.
            case 6:
                // Track info
                trackIndex = menuItemId;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Live streams and items that are not downloadable are skipped. With the cache service
            // bound it is called directly; otherwise the service is started with a DOWNLOAD intent
            // carrying the URI and no auto-play.
            case 12:
                // Download
                if (playlist != null) {
                    audio = playlist.getItem(menuItemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audio.uri);
                        } else {
                            Intent cacheFile = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audio.uri);
                            cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                            startService(cacheFile);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    audio = playlist.getItem(menuItemId);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                break;

            // Downloads the track and has the cache service fire a PendingIntent that plays it
            // afterwards. The play intent carries the row index, the playlist id, the manager's
            // action prefix, the title, and a nested PendingIntent that reloads this playlist
            // file.
            case 11:
                // Download and play
                if (playlist != null) {
                    audio = playlist.getItem(menuItemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        String toast = null;
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audio.title;

                        Intent playAudio = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                        playAudio.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", menuItemId);
                        playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio194610_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAudio.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                        }
                        Intent loadList = Audio194610_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, getService hands back an existing PendingIntent when code and
                        // intent match, and extras do not count in that match, so reusing a code
                        // could replay an older track index.
                        PendingIntent autoPlayPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadList, 0);
                        playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", autoPlayPlaylistIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playAudio, 0);

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheFile = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audio.uri);
                                cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheFile);
                            }
                        } else {
                            toast = getString(R.string.error_unable_to_start_audio_service);
                        }
                        if (toast != null) {
                            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        eventName();
                        getString(R.string.Audio194610_activity_title);
                        return true;
                    }
                }
                break;

            // Removes the cached copy, either through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    audio = playlist.getItem(menuItemId);
                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audio.uri);
                        } else {
                            Intent cacheFile = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheFile.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audio.uri);
                            startService(cacheFile);
                        }
                        return true;
                    }
                }
                break;

            case 14:
                // Play
                trackIndex = menuItemId;
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio194610_activity_title);
                return true;

            case 15:
                // Play from here
                trackIndex = menuItemId;
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio194610_activity_title);
                return true;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. Otherwise the item falls through and nothing is sent.
            case 16:
                // Pause
                trackIndex = menuItemId;
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseAudio);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop
                trackIndex = menuItemId;
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopAudio);
                        return true;
                    }
                }
                break;

            // Clears the remembered position. For the current track of this playlist the service
            // also seeks to 0. For any other track only the cache service's stored progress for
            // that URI is reset, so it needs the cache service bound. The rows are then redrawn.
            case 18:
                // Stop and clear the position
                trackIndex = menuItemId;
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the row's context menu. Group numbers here are the ones onContextItemSelected
     * switches on, and the row index is stored as the item id. Track info is offered only when the
     * item exists. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate spinner. Cancelling it
     * stops the fetch and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dlg = builder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg =  loadingDialog;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Runs before each display. For dialog 2 it fills the view from the stored fields. For dialog
     * 3 it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2:
                // Each section's heading, separator line and text are shown or hidden together:
                // shown only when the field is non-empty, so a track with no album, for example,
                // has no album block at all.
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so that it
                            // runs after the new text has been laid out. Scrolling before layout
                            // would be clamped to the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem track = pendingInfoItem;
                if (track != null) {
                    // Live streams get a status fetch unless their URI failed before, in which
                    // case the dialog opens at once with empty stream info. Other tracks read
                    // embedded tags, from the APK assets or from the remote URI.
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingInfoItem = track;
                            HtmlFetchTask.ResultCallback listener = new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 mark the URI as bad. Other
                                    // failures leave the spinner open until the user cancels it.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = track.uri;
                                    }
                                }
                            };
                            HtmlFetchTask httpTask = new HtmlFetchTask(listener);
                            infoTask = httpTask;
                            httpTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Any non-null metadata result opens the dialog with its tags
                                // and no stream info; a null result only closes the spinner.
                                if (info != null) {
                                    removeDialog(3);
                                    pendingInfoItem = null;
                                    trackInfoTitle = track.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    infoTask = null;
                                    showDialog(2);
                                } else {
                                    infoTask = null;
                                    pendingInfoItem = null;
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
                        };

                        pendingInfoItem = track;
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            String fileName = track.uri;
                            // Asset paths are prefixed with the playlist folder, or the fixed
                            // default when there is no playlist. "a.mp3" becomes the folder, a
                            // slash, then "a.mp3". An empty folder leaves the name unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio194610/playlist_662325_661033_194610";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            try {
                                // openFd throws an IOException, for example for a missing asset.
                                // The catch clears the request and removes the spinner on the main
                                // thread.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException x) {
                                x.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after the request was cleared, a recreated
                    // spinner is removed straight away instead of staying open.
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
        }
    }

    /**
     * The share item is pinned to the action bar when shareInMenu is set, otherwise removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ALL_TRACKS and ONE_TRACK checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                id = R.id.shuffle_mode_on;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem shuffleSelection = shuffleMenu.findItem(id);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatSelection = repeatMenu.findItem(id);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist. The shuffle items leave handled false, so after changing the
     * mode they are also passed to the superclass, whose result becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent startAudio;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text is "listening to" the service's now-playing text plus the track URI when
            // shareable, or the current playlist item's buildTitle when nothing is loaded in the
            // service. An empty result falls back to a title from TitleFormatter.
            case R.id.share:
                handled = true;
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, title);
                        } else {
                            title = "";
                        }
                    } else {
                        title = "";
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildTitle(playlist.getCurrentItem());
                    }
                }
                String shareText = title.length() == 0 ? getString(R.string.listening_to, TitleFormatter.format(this, playingIndex)) : title;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            // Saves the scroll position first so that refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                eventName();
                getString(R.string.Audio194610_activity_title);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startAudio);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, or hands
     * the existing one the current playlist. It restores the saved scroll position, then runs
     * pending auto-play once the service is known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create the adapter if necessary, otherwise hand it the current playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio194610));
        } else {
            PlaylistAdapter inProgressAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (inProgressAdapter != null) {
                inProgressAdapter.setPlaylist(playlist);
            }
        }
        int listState = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listState = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listState);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(activePlaylist);
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // A track paused on this playlist is left for the user to resume. The request is
                // consumed either way, and without a service all flags wait for
                // onServiceConnected.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSameAs(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service holds a different list that is the same as loaded, its playing item is found in
     * loaded, first by the service's index, else by item, else by URI. The playback state is then
     * copied. A service playing an unrelated list keeps it.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int playlistTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one
                    // actually playing. Otherwise, for example when the lists differ in order, the
                    // playing item is searched for in loaded.
                    if (playlistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            playlistTrackIndex = loaded.indexOf(track);
                            if (playlistTrackIndex == -1) {
                                playlistTrackIndex = loaded.indexOfUri(track.uri);
                            }
                        } else {
                            playlistTrackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(playlistTrackIndex)) {
                        loaded.setCurrentIndex(playlistTrackIndex);
                    }
                }
                // Synchronize playback state
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist-manager results. Auto-hand-over is decided before the playlist is replaced:
     * it is true only when the service is bound and has no list or one same as the current local
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio194610_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list takes the saved modes rather than any stored in the file,
                    // then goes to the service, the adapter and the icons. It is saved again so
                    // the file carries the current modes.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from resources, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio194610_PlaylistManager.getCurrentPlaylist();
                // Same hand-over as for a loaded list but without saving here, since
                // expandPlaylist asks the manager to save after expanding. The refresh spinner
                // stops whether or not a list arrived.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and a ringtone is
     * refused on devices without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type. Each refusal is reported in a long toast.
     */
    private void setAsSound(int trackIndex, final int soundType) {
        String toast = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                Intent setRingtoneIntent = null;
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toast = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                    } else {
                        if (isCellular() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        } else {
                            toast = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                } else {
                    toast = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                toast = getString(R.string.error_no_playlist);
            }
            if (toast != null) {
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        } else {
            toast = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws on any other value. Every call
     * here passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String soundTypeName(int type) {
        int nameId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Shares the chosen row as plain text through the system chooser, using buildTitle's
     * formatting.
     */
    private void onShareItem(int trackIndex) {
        Playlist srcPlaylist = playlist;
        if (srcPlaylist != null) {
            AudioItem item = srcPlaylist.getItem(trackIndex);
            Intent shareIntent = null;
            if (item != null) {
                String itemTitle = buildTitle(item);
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, TitleFormatter.format(this, playingIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Formats a share line and wraps it in the listening_to string. Title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)", and a shareable URI is appended after a space.
     * An item without a title uses its URI alone, and a null item yields the wrapper around an
     * empty string.
     */
    private String buildTitle(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                itemTitle = s;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artist;
                        if (haveAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            itemTitle += album;
                            if (haveYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (item.isUriShareable()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Feature switches: shareInMenu controls the action-bar share item, and the others decide
     * which context-menu entries are added and acted on.
     */
    private boolean shareInMenu = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio194610_activity_title);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, all in the activity's own preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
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
     * Binds the audio service with a START intent unless bound or already requested, binds the
     * cache service, and registers the three receivers with LocalBroadcastManager, so only
     * broadcasts from this process arrive. The final refresh shows the idle layout until the
     * connection callback fills it in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startService = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(startService, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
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
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here means the scroll position is stored before the activity can be stopped or
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retaining = false;
    }

    /**
     * Only expandable playlists react. An EXPANDED status means the manager holds no saved file
     * yet, so the list is expanded again. A SAVED status reloads the file if it is at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194610_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
     * passes the ids of the four resource arrays and asks it to save afterwards. The spinner
     * starts, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194610_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194610/playlist_662325_661033_194610";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio194610_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194610_track_files);
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194610_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194610_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194610_track_types);
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev661033.app662325.Audio194610.PlaylistManager.action.SAVE", null,
                this, Audio194610_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio194610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Saves the playlist unless the manager is still saving or expanding. Then it cancels the
     * cache task, unbinds both services, unregisters and nulls the receivers so that onStart
     * registers fresh ones, and drops cached views that refreshPlaybackUi looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio194610_PlaylistManager.isSavingOrExpanding(this)) {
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
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the info fetch and the blinker so that neither touches this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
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
        return getString(R.string.Audio194610_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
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
     * Play sends the current row, or 0 without a playlist. Previous and next go through the
     * service only when it holds this playlist; otherwise they just move the local cursor and
     * redraw. The repeat toggle cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current track reports -1, and the index is sent as is.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playAudio.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                playAudio.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                startService(playAudio);
                eventName();
                getString(R.string.Audio194610_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseAudio);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopAudio);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent startAudio = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(startAudio);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startAudio = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startAudio);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Most methods test it
     * before use.
     */
    private AudioService audioService;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three codes serve as pendingType, as permission request codes and as the switch keys
     * in requestSetAsSound and onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * A grant runs setAsSound for the stored row. A denial, or an empty result array from a
     * cancelled request, does nothing. The pending action is cleared in every case, so it runs at
     * most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int soundType = -1;
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If the permission request was cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingIndex, soundType);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingIndex, soundType);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingIndex, soundType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * Resumes a set-as-sound action only if settings access is now granted and both pending values
     * are set. Otherwise it abandons the action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetAsSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Name of the JSON file the playlist manager loads and saves for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio194610_playlist.json";

    /**
     * Background pass that squares the cache service's per-track records with the files on disk
     * and with what the service is playing. activity must be assigned before execute. The Boolean
     * result tells onPostExecute whether the list needs redrawing, and a cancelled task skips the
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio194610 activity;

        @Override
        protected final void onPostExecute(Object o) {
            boolean doChange = (Boolean) o;
            if (isCancelled()) {
                return;
            }
            if (doChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no track
                    // here counts as playing.
                    AudioItem servicePlaying = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlaying = track.isSameAs(servicePlaying);
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean validFileCache = false;
                                // A pinned entry loses its pin if caching is off or its file is
                                // gone. A DOWNLOADED entry is pinned when its file exists and
                                // reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    validFileCache = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!validFileCache) {
                                        activity.cacheService.setPinned(uri, false);
                                        doChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        validFileCache = cacheEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (validFileCache) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doChange = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download automatically when auto-download is on,
                                // except for live or non-downloadable tracks. Entries marked
                                // PLAYING or STREAMING that are not the service's current track
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isPlaying) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        doChange = true;
                                    }
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING from the
                            // service's own state, or PAUSED, so its row shows the live status.
                            if (isThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.updateStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    doChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    doChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. Playing states are not
                    // touched, because nothing tells which track is current.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean validFileCache = false;
                                if (cacheItem.pinned) {
                                    validFileCache = cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!validFileCache) {
                                        activity.cacheService.setPinned(uri, false);
                                        doChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        validFileCache = cacheEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (validFileCache) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(doChange);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
