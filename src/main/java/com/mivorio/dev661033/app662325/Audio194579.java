/*
 * Shows an audio playlist in a RecyclerView, with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers, and onStop undoes all of
 * them, so service references and receivers are valid only between those calls. Loading, expanding
 * and saving the playlist go to a separate playlist manager service as intents; its answers come
 * back as broadcasts, and PlaylistManagerReceiver installs the new playlist, syncs it into the
 * service and redraws the list. Shuffle and repeat modes are kept in shared preferences and read
 * back from there. Long-pressing a row can set the track as a ringtone, notification or alarm
 * sound after a permission flow, share it, manage its cached download, or open a track info dialog
 * that is filled by an asynchronous fetch.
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
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio194579 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds is the
     * only method here that consults it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour of the music controls bar, set only when applyToolbarColors(int, int)
     * receives a first colour other than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several paths compare it with the no_track string to decide whether
     * the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null until the first bind
     * completes; every use in this class checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds again
     * only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background reconciliation pass cannot outlive the
     * visible activity.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view inflated for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. New info resets it to 0, and it is saved and
     * restored so the dialog reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the dialog's contents. Each fetch path fills them before
     * DIALOG_TRACK_INFO is shown, and they are written to and read from the instance state under
     * matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until a result
     * arrives or the progress dialog is cancelled; onSaveInstanceState stores it so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for trackInfoItem, held so it can be cancelled from the progress dialog's
     * cancel listener or from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned no info; isNewBadHtml compares against it
     * so a stream that just failed is shown without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be turned into a playlist by the playlist manager
     * service; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service are present; whichever
     * of onServiceConnected and refreshTrackList sees both first consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu has not been created or has
     * no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is there. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh entry; set only for playlists that need
     * expanding.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and after recreation it also selects a zero max age for the reload in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. It may be a different object from the service's playlist;
     * isPlayingPlaylist compares the two with isSameAs.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks cacheSession;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The seek bar and the views below are looked up lazily and cached; onStop drops seekBar and
     * trackTitleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index given to TitleFormatter.format when building fallback share text.
     */
    int currentIndex = -1;
    /**
     * Sound request waiting on a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the playlist row. Both are -1 when nothing waits and are reset after every
     * outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen.
     */
    private Toast toast = null;
    /**
     * Placeholder tint values; onCreate replaces both through applyToolbarColors(-1) before the
     * controls are drawn with them.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * serviceBound is true once onServiceConnected ran. bindPending blocks a second bindService
     * call while a bind is in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu. Each gates both the menu entry in onCreateItemMenu
     * and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action stays in the options menu; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the no-argument constructor while the activity is built, so it posts to
     * the main thread's looper; fetch results are posted through it before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, in onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code used when opening the system write settings screen; onActivityResult matches on
     * it to continue the pending sound request.
     */
    private static final int REQUEST_CREATE_FILE = 50;
    /**
     * These three request codes double as the values of pendingPermissionType and as context menu
     * group ids 1 to 3, so the menu choice, the permission answer and the sound type all map onto
     * each other.
     */
    private static final int PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls; removeDialog
     * is used for the progress dialog so it is created fresh each time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds share text as "Title (Album, Artist, Year)", using only the parts that are present,
     * then appends the URI when the item allows sharing it. For example title Song, no album,
     * artist Ann, year 1999 gives "Song (Ann, 1999)". An item with no title falls back to its URI
     * alone. The result is always wrapped in the listening_to string; for a null track the
     * argument passed to it is the empty string.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String withDetails = title;
                // The parentheses are added only when at least one detail exists, and commas are
                // placed only between present parts, so a title with only a year becomes "Song
                // (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    withDetails = withDetails + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    withDetails = withDetails + ")";
                }

                // The URI follows the text after a single space, for example "Song (Ann) "
                // followed by the URI.
                if (track.isUriShareable()) {
                    result = withDetails;
                    if (result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + track.uri;
                } else {
                    result = withDetails;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Runs when AudioService is bound. It refreshes the controls, then reconciles playlists: a
     * service with no playlist is handed this one, and a service holding one with the same content
     * has its instance adopted here, so the list shows the service's current index and state. Only
     * after that is a queued auto-play started, so playTrack works on the reconciled playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may return null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A pause that happened while unbound sent no broadcast here, so blinking is restarted
            // from the service's state now.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Passing startIndex 0 and setAutoPlay(false) hands over the playlist without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // With the same content, the service's instance replaces the local one and is
                    // pushed into the adapter, so the highlighted row and the service agree.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track named by the launch intent wins over pendingAutoPlay. Both flags are
                // cleared here so a later refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons are drawn from the stored preferences, which also cover the case where
            // neither playlist is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194579_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time label and flips blinkVisible, so
            // consecutive ticks alternate; stopBlink makes the label visible again when blinking
            // ends.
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
     * Updates the seek bar and time label from the service once a second. It reposts itself only
     * while the service reports playing, so a pause or stop ends the loop, and updatePlaybackUi
     * starts it again when playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none, and the label shows 0:00 instead of
                // a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing
     * maxAgeMilliseconds as the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 x 60 x 60 x
     * 1000, one day) or 0. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.LOAD", null,
                Audio194579.this, Audio194579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194579_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Handles the end of a live stream fetch. It clears the pending task and item first, so a save
     * during the posted work does not persist a finished fetch, then on the UI thread closes the
     * progress dialog, fills the dialog fields and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastDescription;
                    // ShoutcastInfo.empty() is compared by identity as the no-data marker; either
                    // that marker or null leaves the stream block empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // With song title X the dialog title becomes the item title, two line
                        // separators and X; an empty song title leaves the item title alone.
                        String crlf = System.getProperty("line.separator");
                        String infoTitle = info.getSongTitle();
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + infoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block is five lines: online or offline (online when
                        // streamStatus is not zero), current and unique listeners, peak, maximum
                        // and bitrate.
                        shoutcastDescription = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastDescription = "";
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Stream items have no tag data here, so artist, album and year are emptied
                    // and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Paints the shuffle indicator: SEQUENTIAL gets the muted tint and SHUFFLE the accent tint
     * over the current drawable. Any other value is drawn muted and returns before the shared
     * filter call below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given. The
     * stored preference is what getShuffleMode returns later, so it must be written for the change
     * to last.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's list gets the same mode. In shuffle mode it is shuffled again only when
        // its order differs from the freshly shuffled local list, or when there is no local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceUseCurrent;
                if (playlist != null) {
                    serviceUseCurrent = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    serviceUseCurrent = true;
                }

                if (serviceUseCurrent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Paints the repeat indicator: OFF shows the plain icon muted, ONE_TRACK the repeat-one icon
     * in the accent tint, and ALL_TRACKS the plain icon in the accent tint after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE, which getRepeatMode reads back as the current mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument (-1
     * positive, -2 negative); the cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the caller says
     * playing and the service is playing this activity's playlist, so playback of another list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = playing && isPlayingPlaylist();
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
     * True only when the cache service is bound, the name is not empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from the last stream whose fetch returned no info; a
     * null URI counts as not new.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * Records the pending sound request, then makes sure storage write permission is held. Without
     * it, either a rationale dialog runs first or the system prompt opens directly, and the answer
     * comes back in onRequestPermissionsResult. With it, the sound is set straight away and the
     * pending state is cleared.
     */
    private void requestStoragePermission(int permissionRequestType, int index) {
        pendingPermissionType = permissionRequestType;
        pendingPermissionIndex = index;
        int hasWriteExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        String message;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when held, so any other
        // value means the prompt is needed.
        if (hasWriteExternalStorage != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive button; any other
                            // value is treated like a refusal.
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case -1:
                                // pendingPermissionType is the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio194579.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
            }
        } else {
            int soundType;
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); other codes set nothing.
            switch (permissionRequestType) {
                case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    soundType = 1;
                    setRingtone(index, soundType);
                    break;
                case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    soundType = 2;
                    setRingtone(index, soundType);
                    break;
                case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    soundType = 4;
                    setRingtone(index, soundType);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }

    }

    // Adopts the service's playlist position for a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over directly below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The early return leaves the service on a different playlist that the new one
                // does not match, so playback of another list is not replaced.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is used as is only if it still points at the
                    // item the service is playing; otherwise that item is looked up in the new
                    // list by item, then by URI. For example, a service playing the track now at
                    // position 3 gives index 3.
                    int syncIndex = servicePlaylist.getCurrentIndex();
                    if (syncIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(syncIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            syncIndex = newPlaylist.indexOf(serviceTrack);
                            if (syncIndex == -1) {
                                syncIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            syncIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(syncIndex)) {
                        newPlaylist.setCurrentIndex(syncIndex);
                    }
                }

                // Copying the service's state lets the list draw the current row as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing. The single Toast is created lazily with empty text and
     * then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    /**
     * Explains that the app needs the system write settings permission and, on OK, opens that
     * settings screen for this package. The result returns to onActivityResult under
     * REQUEST_CREATE_FILE, which goes on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app instead of the list
                        // of all apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, REQUEST_CREATE_FILE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Looks up the total time view on first use and caches it; while it cannot be found the text
     * is simply dropped.
     */
    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }

    }

    /**
     * Sets accentColor and mutedColor and tints every control with them. A colour of -1 means take
     * the accent from the text colour of the toolbar theme; if that theme attribute is missing,
     * accentColor keeps its previous value. The muted colour is the theme's secondary text colour
     * derived from the accent, or the accent itself when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        mutedColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start muted here; updateShuffleIcon and updateRepeatIcon switch them
        // to the accent when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Asks SetRingtoneService to install a playlist item as the given RingtoneManager sound type.
     * External storage must be mounted, the index valid and the item not a live stream, and a
     * ringtone also needs telephony. Each failed check shows a long toast naming the sound type or
     * the problem instead of starting the service.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        String message;
        Toast toast;
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Looks up the current time view on first use; the blink timer and stopBlink work on this same
     * cached view.
     */
    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }

    }

    /**
     * Starts the track at an adapter position: it moves the local cursor, hands the whole playlist
     * to the service and sends a play intent carrying TRACK_INDEX. When the service is not bound
     * yet it also binds, and the UI is refreshed from onServiceConnected; otherwise it is
     * refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this must not run earlier. The item comes from the
        // adapter, so index is a position in the list as displayed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio194579.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text instead of keeping the previous track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; bindPending keeps onStart from binding again
                // before the connection arrives.
                bindService(intent, audioServiceConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and callers here pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int soundType) {
        int resid;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resid);
    }

    /**
     * Lower-cases the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the JSON file. A playlist carrying this activity's folder, modes and class name is
     * passed first through the static setCurrentPlaylist. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194579_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194579/playlist_662325_661033_194579";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio194579_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194579_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194579_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194579_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194579_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194579_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, then scrolls to
     * the row saved by saveListPosition. It also starts a queued auto-play when the service is
     * present. The start happens if the service is stopped, or paused on another playlist; the &&
     * binds before ||, so a paused service on this same playlist is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio194579.this, Audio194579.this, playlist, R.layout.audio_list_row_audio194579));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // These are the activity's own preferences, separate from getPlayerPreferences;
            // listIndex defaults to 0, the top row.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollToPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollToPosition);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    // The launch track is cleared whether or not it started, so it runs at most
                    // once.
                    autoPlayTrack = -1;
                } else {
                    // With nothing to auto-play, the method ends here.
                    if (!pendingAutoPlay) {
                        return;
                    }

                    boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsService) {
                        playTrack(0);
                    }
                }

                pendingAutoPlay = false;
            }

        }
    }

    /**
     * Holds the shuffle and repeat preferences, under a file name separate from the list position
     * preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF. The fallbacks to the playlist, then the
     * service, are reached only when getSharedPreferences returns null. A stored string that is
     * not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE value, defaulting to SEQUENTIAL, then
     * the playlist, the service and SEQUENTIAL. An unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, so
     * refreshTrackList can scroll back after recreation or a reload.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int previousScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
            if (previousScrollPosition == -1) {
                previousScrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", previousScrollPosition);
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
     * True only when both sides exist and the service's playlist has the same content as the local
     * one; every playback control and broadcast handler here depends on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for changing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and nothing stays
     * deferred. Without it, refreshAnimating remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needAnimation;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            needAnimation = false;
        } else {
            needAnimation = true;
        }

        refreshAnimating = needAnimation;
    }

    /**
     * Restores the normal refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service; the seek bar is
     * looked up fresh on every call. When the service is absent or on another playlist, everything
     * is reset to an idle 0:00 state with the no_track title. Otherwise the bar's maximum is the
     * track duration, the position is shown, the once-a-second polling starts while playing, and
     * user drags seek the service.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, nothing was stored, or
                    // the placeholder is showing, so texts set by broadcasts or error messages
                    // stay.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentText;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    String totalText;
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }

                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are handled, so the programmatic updates from
                        // polling do not cause seeks; the label follows the drag even when the
                        // service plays another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Passes the current playlist through the static setCurrentPlaylist, then asks the playlist
     * manager service to write it to the JSON file; the answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.action.SAVE", null,
                Audio194579.this, Audio194579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194579_playlist.json");
        Audio194579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the current time visible, so a paused-then-playing track
     * never ends with a hidden label.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first colour, when not -1, becomes the background of the music controls bar. The second
     * is passed on to the one-argument overload, where -1 means take the colour from the toolbar
     * theme.
     */
    @Override
    protected final void applyToolbarColors(int color1, int color2) {
        if (color1 != -1) {
            controlsColor = color1;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarColors(color2);
    }

    /**
     * The menu item id carries the row index and the group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. The ringtone entry also needs telephony, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A negative index, such as an unresolved adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getString(R.string.Audio194579_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194579_activity_title);
    }

    /**
     * Asks the shared helper with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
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
     * Returns here from the write settings screen. If the permission is now held and a request is
     * pending, the storage permission step continues with the saved type and row; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREATE_FILE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts at its current
     * index. Pause and stop forward to the service. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio194579.this, audioService.getClass());
                        int startTrack;
                        if (playlist != null) {
                            startTrack = playlist.getCurrentIndex();
                        } else {
                            // Without a playlist, playback starts at track 0.
                            startTrack = 0;
                        }

                        intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", startTrack);
                        intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio194579_activity_title);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio194579.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio194579.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, it moves tracks itself. Otherwise
                    // only the local cursor moves and the list is redrawn, with no audio change;
                    // without a playlist a toast explains why nothing happened.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio194579.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio194579.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Runs a long-press menu choice. The item id is the playlist row, and the group id picks the
     * action. Every choice with a valid row returns true even when its conditions fail and nothing
     * happens; only unknown groups and INVALID_POSITION reach the superclass. Group 6 is handled
     * in the final else: it stores the item and shows the progress dialog, and onPrepareDialog
     * starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent i;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound actions need the write settings permission first;
                            // requestWriteSettingsPermission continues into the storage step
                            // through onActivityResult.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }

                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            i = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    String trackText = describeTrack(track);
                                    // describeTrack wraps its text in the listening_to string; the
                                    // TitleFormatter text stands in whenever that comes back
                                    // empty.
                                    if (trackText.length() == 0) {
                                        trackText = getString(R.string.listening_to, TitleFormatter.format(this, currentIndex));
                                    }

                                    i = new Intent("android.intent.action.SEND");
                                    i.setType("text/plain");
                                    i.putExtra("android.intent.extra.TEXT", trackText);
                                } else {
                                    int messageId = R.string.error_could_not_get_selected_item;
                                    // Duration 1 is Toast.LENGTH_LONG.
                                    Toast toast = Toast.makeText(this, messageId, 1);
                                    toast.show();
                                }
                            } else {
                                int messageId = R.string.error_no_playlist;
                                Toast toast = Toast.makeText(this, messageId, 1);
                                toast.show();
                            }

                            if (i != null) {
                                startActivity(i);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            // Download-then-play applies only to downloadable items that are not
                            // live streams; anything else falls through to the shared return true.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching an
                                // earlier one with the same intent, so queued downloads each keep
                                // their own play intent.
                                int playRequestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, Audio194579.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194579_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", trackTitle);
                                }

                                // The play intent carries a second PendingIntent that reloads the
                                // saved playlist, with its own request code, plus the playlist id
                                // and the manager's action prefix.
                                Intent loadService = Audio194579_PlaylistManager.createLoadIntent(this, "Audio194579_playlist.json");
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadService, 0));
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    // When the cache service is bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent starts the service
                                    // with the URI, AUTOPLAY true and the play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                    } else {
                                        Intent i2 = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i2.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                        i2.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                        i2.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(i2);
                                    }
                                } else {
                                    int messageId = R.string.error_unable_to_start_audio_service;
                                    Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                                    toast.show();
                                    return true;
                                }

                                getEventName();
                                getString(R.string.Audio194579_activity_title);
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download without playback, through the bound service or a
                                // DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent i2 = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i2.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                    i2.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                    startService(i2);
                                }

                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both start the row through playTrack.
                    case 15:
                        playTrack(index);
                        getEventName();
                        getString(R.string.Audio194579_activity_title);
                        return true;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service is playing.
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                i = new Intent(audioService.getPauseAction(), null, Audio194579.this, audioService.getClass());
                                startService(i);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                i = new Intent(audioService.getStopAction(), null, Audio194579.this, audioService.getClass());
                                startService(i);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current track the service seeks to 0 as well as the stored
                            // progress being reset. For other rows only the cache service's stored
                            // progress is reset, and only when that service is bound.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(index), 0);
                                }

                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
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
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deletion goes to the bound cache service or, unbound, to a
                                    // DELETE intent carrying the URI.
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent i2 = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i2.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", audioItem.uri);
                                    startService(i2);
                                }

                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Only the item is stored here; the dialog framework calls onPrepareDialog, which
                // picks the fetch that suits the item.
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls must be inflated before buttons get listeners and colours, the
     * RecyclerView must exist before refreshTrackList, and saved state must be restored before the
     * playlist source is chosen because it sets the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194579_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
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

        // recyclerView is used without null checks elsewhere, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasTrackInfoItem = false;
        if (savedInstanceState != null) {
            boolean gettingTrackInfo;
            // A fetch counts as in progress when the dialog was showing or a fetch item was saved;
            // either case forces a fresh load below.
            showingTrackInfo = gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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

            // refreshAnimating is restored so the refresh animation resumes once the menu is
            // rebuilt.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            hasTrackInfoItem = gettingTrackInfo;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index of -1 means the intent asks for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the playlist manager is idle, this activity starts the work. An expandable playlist
        // is loaded from the saved file with a one-day max age, or 0 when restoring track info
        // state, and the broadcast delivers it. A fixed playlist is built here from the resource
        // arrays and shown at once.
        if (!Audio194579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194579_track_types, R.array.Audio194579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && !hasTrackInfoItem) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194579/playlist_662325_661033_194579";
                expander = expander.fromResources(this, R.array.Audio194579_track_files, R.array.Audio194579_track_titles, R.array.Audio194579_track_descriptions, R.array.Audio194579_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194579_track_types, R.array.Audio194579_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio194579_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs. The track info dialog clears showingTrackInfo on OK or cancel, so it
     * is not shown again after recreation. The indeterminate progress dialog cancels the running
     * fetch when dismissed. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling clears the task and item so onSaveInstanceState does not
                        // persist a fetch the user abandoned, and removeDialog makes the next
                        // fetch create a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when shareMenuVisible
     * is false. The refresh item is kept only for expandable playlists; keeping a reference to it
     * lets a deferred refresh animation start here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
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
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any track info fetch and stops the blink timer before the activity goes away;
     * audioService is cleared because unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices are handled only when a playlist exists. The
     * shuffle choices leave handled false, so the superclass also receives them. Refresh saves the
     * list position and then expands the playlist from resources again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareMessage;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                shareMessage = getString(R.string.no_current_track);
                Toast.makeText(this, shareMessage, 1).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio194579_activity_title);
                handled = true;
                break;
            case R.id.share:
                shareMessage = "";
                // Share text comes from the service's now-playing text plus the track URI when
                // that may be shared. Without a service track, the local current item goes through
                // describeTrack. When both are empty, TitleFormatter supplies the text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackName);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                    AudioItem current = playlist.getCurrentItem();
                    shareMessage = describeTrack(current);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, TitleFormatter.format(this, currentIndex));
                }

                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(i);
                handled = true;
                break;
            // Stop counts as handled even with no service bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio194579.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position on each pause so a later refreshTrackList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they show. For track info, each section's heading, divider
     * line and text are shown together when the field has text and hidden together otherwise. For
     * the progress dialog, it starts the fetch that suits the item: stream metadata for live
     * streams, tags from the packaged asset, or a remote read by URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted to the scroll view rather than done at once, so it
                        // is applied after the text just set is in place.
                        final ScrollView svRules = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (svRules != null) {
                            svRules.post(new Runnable() {
                                @Override
                                public final void run() {
                                    svRules.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item stays in trackInfoItem while the fetch runs, so a save during it can
            // persist the item for recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose previous fetch returned nothing skips the network and goes
                    // straight to the dialog with empty stream data.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.ResultCallback listener = new HtmlFetchTask.ResultCallback() {
                            @Override
                            public final void onError(String url, int code) {
                            }

                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                // A null or empty result records the URI as bad, so the next
                                // request for this stream skips the fetch.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, info);
                            }
                        };

                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo metadata) {
                            // The listener clears the task and item at once, then posts the dialog
                            // work through uiHandler so it runs on the main thread.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The TrackInfo.empty() marker, like null, falls back to
                                        // the item's own title with empty artist, album and year.
                                        if (metadata != null && metadata != TrackInfo.empty()) {
                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        }
                    };

                    // Packaged tracks are opened from assets under the playlist's folder, or the
                    // fixed folder when there is no playlist. For example a URI a.mp3 in folder F
                    // opens F/a.mp3; a null or empty folder leaves the URI unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio194579/playlist_662325_661033_194579";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast toast = Toast.makeText(Audio194579.this, "Error: track info item is null.", 1);
                        toast.show();
                    }
                });
            }
        }

    }

    /**
     * Ticks the shuffle and repeat radio entries to match the stored modes each time the menu
     * opens; any repeat mode not listed ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem optionItem;
        if (item != null) {
            SubMenu shuffleSub = item.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    optionItem = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    optionItem = shuffleSub.findItem(R.id.shuffle_mode_on);
                }

                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSub = item.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                optionItem = repeatSub.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the storage permission answer back to the sound type (1, 2 or 4 as RingtoneManager
     * types) and sets it for the saved row when granted. Only the first result is read because a
     * single permission was requested. The pending request is cleared after every answer, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int soundType;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 1;
                    setRingtone(pendingPermissionIndex, soundType);
                }
                break;
            case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 2;
                    setRingtone(pendingPermissionIndex, soundType);
                }
                break;
            case PERMISSIONS_REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 4;
                    setRingtone(pendingPermissionIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist from the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED a reload with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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

    /**
     * Records that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The fetch item is stored only
     * while a fetch is pending, and the scroll offset only while the dialog is showing, so
     * otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View svRules = trackInfoView.findViewById(R.id.scrollview);
            if (svRules != null) {
                trackInfoScrollY = svRules.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or in flight, binds the
     * cache service, and registers the three local receivers, then refreshes the controls. Each
     * receiver is created only while its field is null, and onStop unregisters it and sets the
     * field back to null, so each start registers it once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerType configuredPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = configuredPlayerType;
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // PLAYER_TYPE 0 is sent with the START action.
            Intent startIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, Audio194579.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. The cached title view and
     * seek bar are dropped because updatePlaybackUi and the broadcast handlers look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio194579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read it without a null
         * check.
         */
        Audio194579 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceTrack;
                    if (playlistIsService) {
                        serviceTrack = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, the empty item stands in so that
                        // no row counts as active.
                        serviceTrack = AudioItem.empty();
                    }

                    int itemTotal = activity.playlist.size();
                    updated = false;

                    // The loop checks isCancelled on each step, so cancelling in onStop ends the
                    // walk early.
                    for (int itemIndex = 0; itemIndex < itemTotal && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean active = item.isSameAs(serviceTrack);
                            if (activity.audioCacheService.isReady(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean hasCachedFile = enabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = enabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above, so a change made in this same pass is not seen here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsService || !active)) {
                                    activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves the row unchanged.
                            if (playlistIsService && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pinning and file checks run; the continue
                    // statements skip rows that need no change, so updated stays accurate.
                    int itemTotal = activity.playlist.size();
                    updated = false;

                    for (int itemIndex = 0; itemIndex < itemTotal && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isReady(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean hasCachedFile = enabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean hasCachedFile = enabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Reacts to player broadcasts only while the service plays this activity's playlist; otherwise
     * every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    // The state name from the extra is turned into a PlaybackState; a missing or
                    // unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Playing does a full refresh and ends any blink; Preparing shows the new
                        // title and resets the position to 0:00 before the duration is known.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String newTitle = audioService.getNowPlayingText();
                                setTrackTitle(newTitle);
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and buttons and blanks the title, unless the
                        // no_track placeholder is already showing.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused starts the blink timer so the frozen time flashes until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current row's indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. Non-empty text is blanked while the
                    // service is stopped and the title is not the placeholder, matching the
                    // Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the track title when present.
                    String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the delivered playlist with the
     * stored shuffle and repeat modes, sync it into the service and redraw. NOT_LOADED falls back
     * to expanding from resources. ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            boolean beingPlayed;
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;
            if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing this activity's list is decided against the old
                // playlist, before it is replaced. A service with no playlist counts as playing
                // it, and a missing service does not, so audioService is non-null whenever
                // beingPlayed is true.
                beingPlayed = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    beingPlayed = false;
                }

                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();
                    // If the service was on the old copy, it is pointed at the new instance so
                    // both sides share one object.
                    if (beingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // Blinking restarts when the service is paused on the new playlist, since no
                    // state broadcast marks that moment.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, one is built from the resource arrays.
                expandPlaylist();
            } else {
                if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    beingPlayed = true;
                    if (audioService == null
                            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        beingPlayed = false;
                    }

                    savedRepeatMode = getRepeatMode();
                    savedShuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio194579_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = savedRepeatMode;
                        playlist.shuffleMode = savedShuffleMode;
                        syncServicePlaylist(playlist);
                        refreshTrackList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (beingPlayed) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // Expansion is finished, so the refresh animation stops whether or not a
                    // playlist was delivered.
                    stopRefreshAnimation();
                } else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.mivorio.dev661033.app662325.Audio194579.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status name must be a PlaylistStatus name, or valueOf throws; only
                        // ERROR_EXPANDING changes the UI.
                        status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }

            }
        }
    }
}
