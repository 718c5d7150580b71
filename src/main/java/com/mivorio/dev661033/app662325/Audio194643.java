/*
 * Presents a list of audio tracks and controls their playback through a bound AudioService. The
 * screen has a music-controls bar with play/pause, previous/next, a seek bar and shuffle/repeat
 * indicators. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves state, unbinds both services and unregisters the receivers. The playlist
 * is built directly from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio194643_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Shuffle and repeat modes persist in shared preferences and are copied into both the
 * activity's and the service's playlist; context-menu groups drive track-info dialogs, ringtone
 * setting behind a permission chain, sharing and cache actions.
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

public class Audio194643 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    static private boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are enabled under the "none" key.
     */
    static private MivorioActivity.ActivityHelper licenseChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedForConfig;

    /**
     * The list shown in the RecyclerView. It is built in onCreate, replaced by
     * PlaylistManagerReceiver after a load or expand, or swapped for the service's own instance on
     * connect when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; it stays null until the bind
     * completes, so callers check it before use.
     */
    private AudioService audioService;
    /**
     * Assigned when the cache service connects; isCachedFileAvailable and the cache context
     * actions fall back to intents or do nothing while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Passed to TitleFormatter.format as the subject when a share text would otherwise be empty;
     * it starts at -1.
     */
    int currentIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so rapid mode toggles replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Background colour of the music-controls bar, taken from the theme tone in
     * applyToolbarColors.
     */
    private int musicControlsColor;
    /**
     * Tint for active controls. applyThemeColors overwrites it, and onCreate calls that with -1 so
     * the value is derived from the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive indicators (sequential shuffle, repeat off). applyThemeColors sets it
     * equal to accentColor, then replaces it with the theme's secondary text colour when the
     * toolbar theme attribute resolves.
     */
    private int dimColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * survives recreation through instance state.
     */
    private String statusText;

    /**
     * True between onServiceConnected and onStop; onStart and playTrack use it to avoid a second
     * bind.
     */
    private boolean serviceConnected = false;
    /**
     * Set before each bindService call so onStart does not bind again while a connection is
     * pending; onStop clears it together with serviceConnected.
     */
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks progressHandler;

    /**
     * Feature switches for the track context menu. Each one gates both the menu entry in
     * onCreateItemMenu and the matching handler in onContextItemSelected, so flipping one here
     * enables the whole path.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the Share action appears in the options menu or is removed from it.
     */
    private boolean optionsShareAllowed = true;

    /**
     * Non-null only between onStart and onStop, which is how onStart knows it must register it
     * again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist comes from Audio194643_PlaylistManager rather than straight from
     * resources. onRestart uses it to reload, onStop to save, and it is kept in instance state.
     */
    private boolean playlistExpandable;

    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on every
     * tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only playlists handled by the
     * manager get it.
     */
    private boolean needRefreshAction;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * posts to the main thread; track-info callbacks use it to change dialogs from task threads.
     */
    private final android.os.Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and cleared in onStop, which makes its loop stop at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ringtone kind awaiting a permission (1 ringtone, 2 notification, 3 alarm); the same number
     * is used as the runtime permission request code. It is -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track to set once the pending permission is granted; -1 when nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded in onCreate; -1 if the default display was not available.
     */
    private int orientation = -1;

    /**
     * Blinks the current-time label while playback of this playlist is paused. Each tick applies
     * titleBlinkVisible and then flips it, so the label alternates between visible and invisible;
     * stopTitleBlink forces it back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null!=timeCurrentView) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once a second. It reschedules itself
     * through seekBar.postDelayed only while the service reports playing, so the chain ends by
     * itself on pause or stop. A position of -1 means the service has none; ProgressBar clamps the
     * -1 progress to 0 and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194643_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The string key is passed unchanged to the shared license helper.
        return licenseChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Re-attaches the banner to the content ad container after the base class has loaded ads.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A themeTone of -1 leaves the controls background untouched; themeColor is passed on, and -1
     * there means derive the accent from the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int themeTone, int themeColor) {
        if (-1!=themeTone) {
            musicControlsColor = themeTone;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Reconciles the activity's playlist with the service as soon as the binding completes. If the
     * service already holds the same non-empty playlist, the activity adopts the service's
     * instance so both share the current index and state. If the service holds none or an empty
     * one, the activity's playlist is pushed to it. A different non-empty service playlist is left
     * alone, so another list keeps playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef; the later checks allow for
            // audioService being null after this line.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service was already doing.
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && 0!=servicePlaylist.size()) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over pendingAutoPlay. For
                // example, a launch with AutoPlayTrack=3 plays track 3 here, and both flags are
                // then cleared so refreshList does not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service gets its current file and preload file names; both are
            // fixed strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194643_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            progressHandler = null;
        }
    };

    /**
     * Shows exactly one of Play and Pause. A playing service counts only when it plays this
     * activity's playlist, so while another list is playing this screen still offers Play. Both
     * buttons are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {

        final boolean actuallyPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service state. The seek bar is looked up again on every call
     * because onStop sets the cached reference to null. With no service or a different playlist in
     * the service, everything is reset to the idle "no track" look and blinking stops.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, when no
                    // status was set, or when it still shows the no_track text, so error or status
                    // text from broadcasts is kept. playTrack and onStop null trackTitleView to
                    // force this refresh.
                    if (null == trackTitleView || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int total = audioService.getDuration();
                    // A duration of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    setTimeTotal(total != -1 ? formatPosition(total) : "0:00");
                    // Restarts the once-a-second progress loop; the loop stops by itself when
                    // playback is no longer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every refresh. User drags seek the service
                // only while it plays this playlist, but the time label follows the thumb in every
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(formatPosition(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Notifies the adapter so every row is rebound against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once the time label has been looked up; the label is forced visible because the
     * blinker may have stopped it while invisible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the indicators match the saved
     * settings rather than the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Formatting is delegated to TimeFormatter; the value is passed through as the service reports
     * it.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the indicator, persists the mode under PLAYLIST_MODE and optionally toasts. The
     * activity's list is shuffled whenever SHUFFLE is chosen. The service's copy is shuffled only
     * if its order differs from the activity's list, so a shared instance that was just shuffled
     * is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // reshuffle the service's copy unless it already has this playlist's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before a following
                // getShuffleMode reads it back.
                editor.commit();
            }
        }
        // Menu-driven calls pass null and stay silent; only the indicator button supplies an
        // announcement.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The saved preference is the source of truth, defaulting to SEQUENTIAL when no key exists.
     * Enum valueOf never returns null and throws on an unknown name, so the fallbacks to the
     * playlist, then the service, then SEQUENTIAL are reached only when getSettings returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null==shuffleMode) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the dim colour. SHUFFLE only changes
     * the tint to the accent and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity's playlist, so the next track
     * change in the service already follows it. The mode is persisted under REPEAT_MODE and
     * optionally announced.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Follows the same preference-first rule as getShuffleMode, with OFF as the default; the
     * playlist, service and OFF fallbacks apply only when getSettings returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null==repeatMode) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the dim colour; ONE_TRACK switches to the
     * repeat-one icon; ALL_TRACKS uses the plain icon. Both active modes end up tinted with the
     * accent colour.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // ImageView holds a single colour filter, so this call replaces the
                    // primary-colour filter set just above.
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up on first use and cached; calls before the controls exist do nothing.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * False whenever either side is missing. Otherwise the answer comes from Playlist.isSameAs, so
     * the two lists need not be the same instance.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts a track by index. It sets the index on the activity's playlist, hands that playlist
     * to the service and sends the service's play action with TRACK_INDEX. Without an adapter it
     * returns early, with the index already moved. If the service is not connected yet, the same
     * intent is also used to bind, and onServiceConnected later refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter==null)
            return;
        // The adapter decides whether the index names a real row; a null item means nothing is
        // started.
        AudioItem item = (AudioItem)adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshControls treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and instance
     * state still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * With themeColor -1 the accent is the toolbar theme's text colour; any other value is used
     * directly. The dim colour starts equal to the accent and becomes the theme's secondary text
     * colour when the toolbar_theme attribute resolves. If it does not resolve, the accent keeps
     * its previous value and dim equals accent. Buttons and texts take the accent; shuffle and
     * repeat take the dim colour.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor==-1) {
            final int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
            }
        } else {
            accentColor = themeColor;
        }
        dimColor = accentColor;
        final int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorTheme), accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (null!= play) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null!= pause) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleText) {
            trackTitleText.setTextColor(accentColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null!= timeCurrent) {
            timeCurrent.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null!= prev) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (null!= next) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (null != timeTotal) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks preconditions in order and stops at the first failure with a toast: external storage
     * mounted, a playlist present, a valid index, not a live stream, and telephony present when
     * the type is a ringtone. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the type. Its completion comes back as the RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // getRingtoneTypeLabel throws for types other than ringtone, notification and alarm,
            // and this path also calls it.
            Toast.makeText(Audio194643.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio194643.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio194643.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Audio194643.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio194643.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio194643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; it recognises both actions and
     * acts on neither.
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

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm==null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second link of the ringtone chain, reached once writing system settings is allowed. The kind
     * and index are stored first so the permission result can finish the job later. If storage
     * permission is missing it asks, with a rationale dialog when the platform suggests one, and
     * uses the kind (1, 2 or 3) as request code. If permission is already granted it sets the
     * sound at once and clears the pending pair. Example: alarm for track 5 with permission held
     * gives setAsRingtone(5, TYPE_ALARM).
     */
    private void requestRingtonePermission(final int ringtoneType, final int playlistIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored kind at click time as the request code;
                                        // it equals ringtoneType unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio194643.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    // OK and Cancel share one listener, so every button except OK
                                    // clears the pending request.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Converts the internal kind 1/2/3 into the matching RingtoneManager type; any other
            // kind sets nothing but still clears the pending pair.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * First link of the ringtone chain when writing system settings is not allowed. After
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult picks up the stored kind and index. Declining or cancelling clears them.
     */
    private void requestWriteSettings(final int ringtoneType, final int playlistIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent, 50);

                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Applies playback broadcasts from the service to the controls. Every broadcast is ignored
     * while the service plays a different playlist, so another list's events never touch this
     * screen. STATE_CHANGED switches on the state name, and every state ends with a full adapter
     * refresh. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title, and TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                final int playerTypeInt = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // Enum valueOf requires the extra to name a PlaybackState exactly.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        // A full refresh re-reads the duration and restarts the once-a-second
                        // progress loop for the new playback.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // On stop the position is reset, and the title is blanked unless it already
                    // shows no_track, so a deliberate "no track" message survives.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the Pause button is shown already, since the service is
                    // about to play; the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshControls or the Stopped case has
                // looked up the seek bar.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(formatPosition(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text arriving while the service is
                // stopped is replaced by a blank, unless the title currently shows no_track; then
                // the new text is shown.
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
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
     * Handles the playlist manager's results. A load or expand replaces the playlist field with
     * the manager's current playlist and copies the saved repeat and shuffle modes into it. The
     * new list is then synced with the service, the list and indicators are refreshed, and after a
     * load it is also saved back. NOT_LOADED falls back to expanding from resources. EXPANDED and
     * an ERROR_EXPANDING status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when a service exists and
                // holds either no playlist or one that is the same as the old playlist, so the
                // service is switched only if it was not playing a different list.
                final boolean needSync = !(audioService==null || (audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist)));


                // Modes are read before the replacement so the new list keeps the user's saved
                // choices instead of whatever the manager stored.
                final Playlist.RepeatMode needRepeat = getRepeatMode();
                final Playlist.ShuffleMode needShuffle = getShuffleMode();

                Playlist servicePlaylist = Audio194643_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;

                    playlist.repeatMode = needRepeat;
                    playlist.shuffleMode = needShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from the
                // resource arrays by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for PLAYLIST_LOADED; no save follows here because expandPlaylist
                // asks the manager to save after expanding.
                final boolean needSync = !(audioService==null || (audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode saveRepeat = getRepeatMode();
                final Playlist.ShuffleMode saveShuffle = getShuffleMode();

                Playlist servicePlaylist = Audio194643_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays on
                // after an EXPANDED broadcast.
                stopRefreshing();
            } else if ("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (null != errorString) {
                    // The status string must name a PlaylistStatus exactly. Only an expansion
                    // error stops the spinner; load and save errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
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
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a playlist that neither matches the activity's playlist nor is the same as the new
     * one, it returns without touching the service. Otherwise it carries the current index over
     * and copies the playback state before setting the new list on the service. With no service
     * playlist at all, the new list is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still names the service's current
                    // item. Otherwise the item is searched in the new list by equality and then by
                    // URI. Example: the service plays item X, its stored index no longer points at
                    // X, and the expanded list has X at 6, so 6 becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which fails the validity test and
                    // keeps the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each track's cache entry in line with the cache settings, the
     * files on disk and the current playback. It reads the activity's fields from a worker thread,
     * so the activity field has to be set before execute. The result says whether any entry
     * changed. onPostExecute then repaints the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask  {
        Audio194643 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean pinDownloaded = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isActiveList = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // For a different playlist the current item is AudioItem.empty(), so isSameAs
                    // is not expected to match any track and no entry is treated as current.
                    final AudioItem currentItem = isActiveList? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        // Checked once per track, so cancelling in onStop ends the loop at the
                        // next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem fileItem = activity.playlist.getItem(i);
                        if (fileItem != null) {
                            final String itemUrl = fileItem.uri;
                            final boolean isCurrentItem = fileItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A pinned entry keeps its pin only while caching is enabled and
                                // its file still exists; otherwise the pin is removed.
                                if (cacheItem.pinned) {
                                    boolean keepPin = pinDownloaded && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepPin) {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPin = pinDownloaded && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (keepPin) {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, except
                                // items that cannot be downloaded and live streams.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(fileItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!(isActiveList && isCurrentItem)) {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active current item gets STREAMING, PLAYING or PAUSED from the
                            // service. Example: paused on this track gives PAUSED; a stopped
                            // service sets nothing.
                            if (isActiveList && isCurrentItem) {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                boolean isPlaying = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        isPlaying = true;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        isPlaying = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    isPlaying = true;
                                }
                                if (isPlaying) {
                                    activity.audioCacheService.updateStatus(itemUrl, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin rules run; playback marks are
                    // left as they are.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem fileItem = activity.playlist.getItem(i);
                        if (fileItem != null) {
                            String itemUrl = fileItem.uri;
                            if (activity.audioCacheService.isReady(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean keepPin = pinDownloaded && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepPin) {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPin = pinDownloaded && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (keepPin) {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // The list is repainted only when the task was not cancelled and something changed.
            if (!isCancelled() && result.booleanValue() == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. The first of
     * onServiceConnected and refreshList to run with both playlist and service present uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, track 0 is played once the playlist and service are both present; onCreate sets
     * it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Saves the scroll position and playback state while the activity is still valid to query.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On returning from the stopped state, a manager-handled playlist is brought up to date. If
     * the manager's stored status is EXPANDED the list is expanded again. If it is SAVED the file
     * is reloaded with a maximum age of one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio194643_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                final long oneDayMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDayMillisecs);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a change made on another screen applies here.
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0. serviceBinding keeps a
        // second onStart from binding again before the connection arrives.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop clears the fields, so
        // every start registers each receiver exactly once. localBroadcastManager is set in
        // onCreate, which runs before onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle or current state right away; onServiceConnected refreshes again when the
        // bind completes.
        refreshControls();
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row whose adapter position is no longer known, are
        // ignored.
        if (position<0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio194643_activity_title);
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the row position, which onContextItemSelected decodes. Track info (group 6) is
     * offered only when the row resolves to an item; the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets everything up in an order later steps rely on. It creates the broadcast manager that
     * onStart uses, inflates the controls stub so the buttons below can be found, wires the click
     * listeners and the list, restores track-info and menu state, reads the autoplay extra and
     * finally chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194643_activity_title);
        // The controls bar lives in a ViewStub. Inflating it here lets the findViewById calls
        // below and in later methods reach the buttons; if inflation yields nothing, the stub is
        // hidden.
        final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (inflated==null) {
                musicControlStub.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without checks elsewhere, so it must exist in the
        // audio_main layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            // gettingTrackInfo becomes true if the info dialog was showing or a fetch was still
            // pending; in either case the playlist load below passes 0 instead of a one-day
            // maximum age.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is reapplied at once, so the bar is not blank until the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no autoplay; it is consumed by onServiceConnected or refreshList.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not busy, the playlist source is chosen now. An expandable playlist
        // is loaded from its saved JSON asynchronously, with the result arriving as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Otherwise the list is built
        // synchronously from the resource arrays, with the saved modes and this class name as id,
        // and shown at once.
        if (!Audio194643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio194643_track_types,
                    R.array.Audio194643_track_files);
            if (playlistExpandable) {
                final boolean reentering = showingTrackInfo || gettingTrackInfo;
                // Example: a fresh start passes 86,400,000 ms; a recreation with the info dialog
                // open or pending passes 0.
                final long maxAgeMillisecs = reentering ? 0 : 24 * 60 * 60 * 1000;


                needRefreshAction = true;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194643/playlist_662325_661033_194643";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio194643_track_files, R.array.Audio194643_track_titles, R.array.Audio194643_track_descriptions, R.array.Audio194643_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // The manager is busy with a load or expansion, so no new request is sent; its result
            // arrives through PlaylistManagerReceiver once onStart registers it. Expandability is
            // worked out only on a fresh start because recreation restored it from instance state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio194643_track_types,
                        R.array.Audio194643_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio194643_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            orientation = display.getRotation();
        }
        // -1 derives the accent from the toolbar theme.
        applyThemeColors(-1);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section and
     * hides heading, divider and text when a field is empty. For the progress dialog it starts the
     * fetch for pendingInfoItem. Live streams go to HtmlFetchTask unless that URL failed before,
     * asset tracks to AssetInfoTask and other tracks to RemoteInfoTask. Every success path ends by
     * swapping the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id==DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText((trackInfoTitle==null || trackInfoTitle.length()==0)?
                            getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; this restores the offset
                            // saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id==DIALOG_ID_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed earlier is not fetched again; its info is
                    // shown at once with an empty ShoutcastInfo.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;

                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // Both null and the shared empty instance (compared by reference)
                                // mark the URL as bad, but the info dialog is still shown.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the URL as bad; other error codes
                                // leave it eligible for another fetch.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = htmlFetchTask;
                        htmlFetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // The tag reader may call back off the main thread, so the dialog switch is
                    // posted to handler. The task and pending item are cleared first, so a later
                    // cancel has nothing to cancel.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                        // An empty tag title falls back to the playlist title; the
                                        // description always comes from the playlist item, and the
                                        // Shoutcast section is blank.
                                        trackInfoTitle = (info.title.length() > 0) ? info.title : item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Assets are opened under the playlist's folder, or under the default
                            // folder used when the list was built without a playlist; an empty
                            // folder means the URI is the asset path itself.
                            String folderName = playlist != null ? playlist.folder : "Audio194643/playlist_662325_661033_194643";
                            String filePath;
                            if (folderName != null && !"".equals(folderName)) {
                                filePath = folderName + "/" + fileName;
                            } else {
                                filePath = fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // A missing or unreadable asset still opens the info dialog, filled
                            // from the playlist item alone.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler!=null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item means nothing to fetch, so the progress dialog is removed on the
                // next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; the
     * trackInfo fields below hold what the info dialog shows and are saved across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; null when no fetch is pending. It is saved as a parcelable
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch, so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    // stream whose status page could not be read; not fetched again
    volatile String lastBadHtml;

    /**
     * True for any non-null URL other than the last one that failed.
     */
    private boolean isNewHtml(String html) {
        return (html!=null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields for a stream or a track without tags. With real Shoutcast info, a
     * non-empty song title is appended under the item title after a blank line. A status block
     * then lists online or offline (streamStatus not 0 counts as online), current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state immediately, then posts the switch from the progress dialog to the
     * info dialog to the main thread, because HtmlFetchTask callbacks may arrive on another
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio194643.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which; back or outside-touch
     * dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the two managed dialogs once; the platform then reuses them, and onPrepareDialog
     * refreshes their content on each show. The info view is kept in trackInfoView so later steps
     * can fill it and read its scroll position. Cancelling the progress dialog cancels a running
     * fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                final int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
            case DIALOG_ID_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stops all background links in reverse of onStart. It saves the playlist unless the manager
     * is already saving or expanding, cancels the cache pass, unbinds both services and
     * unregisters the receivers. Cached views are dropped so the next start looks them up again,
     * and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            final boolean isPlaylistSaved = Audio194643_PlaylistManager.isSavingOrExpanding(this);
            if (!isPlaylistSaved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }


    /**
     * Share is promoted to an always-visible action, or removed when not allowed. The refresh item
     * is kept only for manager-handled playlists and stored so startRefreshing can swap its action
     * view; a refresh requested before the menu existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareAllowed) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio entries that match the saved modes: any mode other than SEQUENTIAL checks
     * "shuffle on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(repeatModeId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The fetch is cancelled so its callback does not open dialogs for a finished activity, and
     * the blinker is stopped so its runnable no longer touches views.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    private MenuItem refreshMenuItem;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror the ones read in onCreate, including the exact spelling "LastBad7Html". The info
     * dialog's scroll offset is read live from its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns whatever the base class retains; this flag is set after onPause has run during a
        // configuration change.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mode settings live in a named file shared by name, while savePosition and refreshList use
     * getPreferences, the activity's own private file.
     */
    private SharedPreferences getSettings()
    {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible, where the layout manager
     * reports -1), plus the playlist's playback state name and current index. refreshList scrolls
     * back to the stored row.
     */
    private void savePosition()
    {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Code 50 is the write-settings screen opened by requestWriteSettings. The decision comes from
     * re-checking canWriteSettings rather than resultCode; if allowed and a request is pending,
     * the chain continues with the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (-1!=pendingPermissionRequest && -1!=pendingTrackIndex) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone kind (1, 2 or 3). An empty grantResults array, as when a
     * request is interrupted, counts as a denial. The pending pair is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Builds a "listening to" text for one item. Without a title it uses the URI as is. With a
     * title it appends the non-empty artist, album and year in brackets, separated by commas, then
     * a space and the URI when the item allows sharing it. Example: title "Song", artist "A", year
     * "1999", no album, URI not shareable gives "Song (A, 1999)" inside the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            final String title = item.title;
            if (title==null || title.length()==0) {
                final String description = item.uri;
                if (description != null && description.length() > 0) {
                    trackDescription = item.uri;
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription = title + " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription +=  ", " + album;
                        }
                        if (haveYear) {
                            trackDescription +=  ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDescription +=  album;
                        if (haveYear) {
                            trackDescription +=  ", " + year;
                        }
                    } else if (haveYear) {
                        trackDescription +=  year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                if (item.isUriShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Entries that set handled also return true. The shuffle entries leave handled false, so the
     * item is passed to the superclass as well, and its answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position so refreshList can restore it after the expanded list
                // replaces the current one.
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio194643_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio194643.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text is chosen in priority order. First comes the service's now-playing text
            // plus the current item's URI when shareable. Without a service track it is the
            // activity playlist's current item through describeItem. If still empty, it is a title
            // from TitleFormatter.
            case R.id.share:
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (shareBody.length() > 0) {
                            shareBody = shareBody + " ";
                        }
                        shareBody = shareBody + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem description = playlist.getCurrentItem();
                        shareBody = describeItem(description);
                    }
                }
                if (shareBody.length() == 0) {
                    String subject = TitleFormatter.format(Audio194643.this, currentIndex);
                    shareBody = getString(R.string.listening_to, subject);
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio194643.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the row menu: the item id is the playlist position and the group id the action. An
     * id of -1 or an unknown group goes to the superclass. Groups 1 to 3 run the ringtone chain,
     * starting at the write-settings step when needed; 4 shares; 6 opens the progress dialog,
     * which then fetches track info. 11 to 13 download, download-then-play and cancel downloads.
     * 14 and 15 play, 16 to 18 pause, stop and rewind the current track, and 19 deletes the cached
     * file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem selectedItem;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingInfoItem = selectedItem;

                            // onPrepareDialog for this id starts the fetch for pendingInfoItem, so
                            // the item must be set before showDialog.
                            showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                String description = describeItem(currentItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, TitleFormatter.format(Audio194643.this, currentIndex));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio194643.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio194643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: the play request, with track index, playlist id,
                            // manager prefix and an optional title, is wrapped in a service
                            // PendingIntent for the cache service to fire when the download ends.
                            // A second PendingIntent that loads the saved playlist JSON rides
                            // along. Each PendingIntent gets its own IdGenerator request code so
                            // the platform keeps them apart.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, Audio194643.this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemId);
                            autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194643_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }
                            String filename = "Audio194643_playlist.json";
                            Intent loadIntent = Audio194643_PlaylistManager.createLoadIntent(this, filename);
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent forwardIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (forwardIntent != null) {
                                // Without a bound cache service the same request is sent as a
                                // DOWNLOAD intent carrying the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, forwardIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", forwardIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getString(R.string.Audio194643_activity_title);
                            } else {
                                Toast.makeText(Audio194643.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri);
                            } else {
                                Intent updateIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", currentItem.uri);
                                updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(updateIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getString(R.string.Audio194643_activity_title);
                    break;
                case 16:
                    // Pause, stop and rewind touch the service only when the row is the current
                    // track of the playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent resumeIntent = new Intent(audioService.getPauseAction(), null, Audio194643.this, audioService.getClass());
                            startService(resumeIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio194643.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        // Rewinding the current track seeks to 0 and resets its cached progress;
                        // for any other row only the cached progress is reset, which needs the
                        // cache service. The list is repainted when either happened.
                        if (isCurrentTrack) {
                            final int position = 0;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(position);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(itemId);
                                audioCacheService.updateProgress(uri, position);
                            }
                            changed = true;
                        } else if (audioCacheService != null)  {
                            String uri = playlist.getUri(itemId);
                            audioCacheService.updateProgress(uri, 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent updateIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                startService(updateIntent);
                            }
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
     * Shows the current playlist: creates the adapter on first use with this activity as context,
     * menu and click listener, and later only swaps its playlist. It scrolls to the saved row and
     * then, with a service, handles autoplay. A requested track plays only if the service is
     * stopped, or paused on another playlist (&& binds tighter than ||). Example: service paused
     * on this playlist, so nothing starts, but the request is still used up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194643));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Without a pending autoplay it returns here, leaving pendingAutoPlay
                    // untouched.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, saved modes and this class
     * name as id, then asks it to expand. The resource arrays and file name travel with the
     * request, together with the instruction to save the result afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194643_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194643/playlist_662325_661033_194643";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager reads the playlist through this static slot, so it has to be filled before
        // startService.
        Audio194643_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194643_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194643_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194643_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194643_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194643_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.SAVE", null, Audio194643.this, Audio194643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194643_playlist.json");
        // The list is handed over through the static slot before the service starts, since the
        // SAVE intent carries only the file name.
        Audio194643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu is not built yet, startProgressWhenReady records the request and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshing() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age goes to the
     * manager unchanged.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194643.PlaylistManager.action.LOAD", null, Audio194643.this, Audio194643_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194643_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the whole activity playlist to the service and starts at its current
            // index; with no playlist the index is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio194643.this, audioService.getClass());
                    int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio194643_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio194643.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio194643.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves tracks itself; otherwise only the
                // highlighted index moves locally and the rows are repainted.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio194643.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio194643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio194643.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio194643.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each step.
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
    }

}
