/*
 * Shows the tracks of one playlist in a list and drives a bound AudioService to play them, keeping
 * the seek bar, title, times, play/pause buttons and shuffle/repeat indicators in step with the
 * service's local broadcasts. The playlist is either built directly from resource arrays or
 * obtained from Audio194621_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results
 * come back as broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so service-backed work only fully takes effect between those two calls. Track-info dialogs fetch
 * metadata with background tasks, and context-menu actions share tracks, manage cached downloads
 * or set a track as a system sound after a write-settings and storage-permission flow.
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

public class Audio194621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Created lazily by showToast and reused afterwards, so each new message updates one Toast
     * object instead of creating another.
     */
    private Toast toast = null;

    /**
     * Used only as the argument to TitleFormatter.format when share text would otherwise be empty;
     * it starts at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when no title view exists yet. It is
     * saved in instance state and compared with the no_track string to decide whether a newer
     * now-playing text may overwrite the title.
     */
    private String statusText;

    /**
     * Together with pendingItemIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist row a permission flow is for. Every end of the flow, granted or
     * declined, resets both to -1; onActivityResult only resumes the flow when both are set.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Assigned in onCreate and dereferenced directly by later methods, so they rely on onCreate
     * having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh entry; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the animation once the item is found; it is also saved in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist can be
     * expanded from resources.
     */
    private boolean needRefreshAction;

    /**
     * The activity's playlist. It is replaced by the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own queue object when onServiceConnected finds the
     * two are the same playlist.
     */
    private Playlist playlist;
    private CacheCallbacks playbackNotifier;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private static boolean isFirstRun = true;
    /**
     * Shared by all instances because it is static; shouldShowAds asks it whether ads are enabled.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Tint for the play, pause, prev and next buttons and the time and title texts;
     * applyThemeColors replaces this starting value from the toolbar theme or the given text
     * color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * toolbar theme's secondary text color, or sets it equal to primaryColor when the theme
     * attribute is missing.
     */
    private int accentColor = -536870913;
    /**
     * Background applied to the music-controls bar by applyToolbarColors when it receives a color
     * other than -1.
     */
    private int musicControlsColor;

    /**
     * These flags gate the context-menu entries built in onCreateItemMenu and the matching actions
     * in onContextItemSelected; with these starting values only the share and track-info entries
     * are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share entry is pinned to the action bar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; until the first
     * connection completes, every service-dependent action in this class is skipped.
     */
    private AudioService audioService;
    /**
     * serviceBound and bindingInProgress together stop onStart from binding a second time while a
     * bind is already pending or active; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Flipped on every tick of blinkTitleHelper so the current-time text alternates between
     * visible and invisible.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; showTrackInfo and
     * the track-info error paths use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The display rotation recorded at creation time.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * True while the track-info dialog (id 2) should be shown. It is saved in instance state so
     * the dialog's fields are repopulated after recreation, and both dialog buttons and cancel
     * reset it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is built by the manager service from resource arrays rather than
     * directly; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback of track 0 once the playlist and service are both ready; onCreate resets
     * it and the auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared in every
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * The three receivers below are non-null only while registered with localBroadcastManager,
     * i.e. between onStart and onStop; the null checks in onStart rely on onStop nulling them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so that its onPostExecute does not refresh a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the cache service connects; cacheFileExists and the context-menu cache actions test
     * it and fall back to starting the service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceBound;

    /**
     * The trackInfo fields hold the content of the track-info dialog. showTrackInfo or the
     * TrackInfoListener fill them before showDialog(2), onPrepareDialog reads them, and all of
     * them go into instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description; captured in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. Non-null means a fetch is in flight; result
     * callbacks check it and do nothing once cancel, destroy or a failure has cleared it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream's uri by hasNewBadHtml to decide whether to fetch stream info again;
     * volatile because it may be read off the UI thread, and restored from instance state under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog and onSaveInstanceState look up the
     * dialog's views through it.
     */
    private View trackInfoView;

    /**
     * Builds share text as the title followed by an optional parenthetical, then the uri when the
     * item says it is shareable, all wrapped in the listening_to string. For title Song, artist A,
     * no album and year 1999 the inner text is Song (A, 1999). A null item still goes through
     * listening_to, with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthetical appears only when at least one of artist, album or year is
                // non-empty, and commas go only between parts that are present, so a lone album
                // gives Song (Album).
                if (hasArtist || hasAlbum || hasYear) {
                    String itemTitleWithInfo = itemTitle + " (";
                    if (hasArtist) {
                        itemTitleWithInfo += artistName;
                        if (hasAlbum)
                            itemTitleWithInfo += ", " + albumName;
                        if (hasYear)
                            itemTitleWithInfo += ", " + year;
                    } else if (hasAlbum) {
                        itemTitleWithInfo += albumName;
                        if (hasYear)
                            itemTitleWithInfo += ", " + year;
                    } else if (hasYear) {
                        itemTitleWithInfo += year;
                    }
                    itemTitleWithInfo += ")";
                    itemTitle = itemTitleWithInfo;
                }
                // A space separates the uri from the title text, and is skipped only if the title
                // text were empty.
                if (item.isUriShareable()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }
                trackInfo = itemTitle;
            } else {
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0)
                    trackInfo = item.uri;
            }
        }
        String text = getString(R.string.listening_to, trackInfo);
        return text;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * allowed age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.LOAD", null,
                this, Audio194621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194621_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Finishes a stream-info fetch. The field pendingInfoItem and infoTask are cleared at once so
     * the cancel handler and other callbacks see no request in flight; the posted runnable uses
     * the parameter of the same name, which shadows the field and keeps the item even after the
     * field is nulled.
     */
    private void showTrackInfo(final AudioItem pendingInfoItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingInfoItem = null;
        infoTask = null;
        // The dialog work is posted rather than run inline so it happens on the UI thread,
        // whichever thread delivered the result.
        if (handler != null) {
            // update UI
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and discards the progress dialog, so a later showDialog(3) creates
                    // a fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String shoutcastInfoText = "";
                    // The inequality compares references, so only the object returned by
                    // ShoutcastInfo.empty() here counts as having no stream data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String crlf = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, two line separators and the song title; otherwise just the item
                        // title.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? pendingInfoItem.title + crlf + crlf + shoutcastInfo.getSongTitle()
                                : pendingInfoItem.title;
                        // One line per metric: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcastInfoText = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = pendingInfoItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // Stream info supplies no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which reads the fields just set, so
                    // they must be assigned before this call.
                    showDialog(2);
                    hasNewBadHtml(pendingInfoItem.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button: the SHUFFLE case only recolours whatever drawable is already set,
     * using primaryColor, while SEQUENTIAL and any other mode set the shuffle icon tinted with
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's queue, updates the
     * indicator, persists the mode under PLAYLIST_MODE for getShuffleMode, and shows toastText
     * when it is non-empty. Menu selections pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        Playlist serviceQueue;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reorders the local playlist immediately; switching back to
            // SEQUENTIAL only changes the mode field here.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = newMode;
            // The service queue is shuffled only when there is no local playlist or hasSameOrder
            // says its order differs, so a queue already in the local order is not shuffled a
            // second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !serviceQueue.hasSameOrder(playlist) : true)
                    serviceQueue.shuffle();
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks icon and tint per mode: OFF uses the repeat icon with accentColor, ONE_TRACK the
     * repeat-one icon with primaryColor, ALL_TRACKS the repeat icon with primaryColor; any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the local playlist, updates the
     * indicator and persists it under REPEAT_MODE, which getRepeatMode reads back. A non-empty
     * toastText is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause is shown only when requested and the
     * service is playing this activity's playlist, so while another playlist plays the play button
     * stays visible. Buttons are looked up lazily because onStop clears no button fields but
     * layouts may not contain them.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean showIt = showPauseButton && isPlayingQueue();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showIt) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showIt) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service derives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri never counts as new; with lastBadHtml still null, every non-null uri does.
     */
    private boolean hasNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Second step of the sound-setting flow: needs WRITE_EXTERNAL_STORAGE. With the permission
     * already granted it sets the sound at once and clears the pending state. Otherwise it shows a
     * rationale dialog or requests directly, using the sound type as the request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingPermissionCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than type because the click arrives
                                // later, after the dialog; the two are equal unless another flow
                                // started in between.
                                ActivityCompat.requestPermissions(Audio194621.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            // Declining clears the pending fields so onActivityResult cannot later
                            // resume a flow the user abandoned.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // A type outside 1 to 3 sets nothing but still clears the pending state below.
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Asks the user to allow this app to modify system settings
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // First step of the sound-setting flow when the app may not modify system settings. The
        // pending fields are stored so that, after the settings screen returns with request code
        // 50, onActivityResult can continue with requestRingtonePermission for the same type and
        // row.
        pendingPermissionCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry, so
                        // it must match the application's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Looks the view up on first use and caches it; does nothing while the layout has no
     * total-time view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * A backgroundColor of -1 leaves the controls bar background unchanged; the text color,
     * possibly -1, is passed on so applyThemeColors can fall back to the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * Resolves primaryColor from the given text color, or for -1 from the toolbar theme's text
     * color; if -1 is given and the theme attribute is missing, primaryColor keeps its previous
     * value. accentColor then starts equal to primaryColor and is replaced by the theme's
     * secondary text color when the theme exists.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = primaryTextColor;
            }
        } else {
            primaryColor = primaryTextColor;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // Playback buttons and time and title texts get primaryColor; the shuffle and repeat
        // indicators get accentColor, until updateShuffleIndicator or updateRepeatIndicator
        // repaint them for the active mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    /**
     * Final step of the sound-setting flow. It requires mounted external storage, a playlist, a
     * valid row, a non-live track, and telephony for ringtones; each failed check shows a toast.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAsSound(int item, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (selectedItem != null) {
                    // Live streams have no file to install, so they are refused with a message
                    // naming the sound type.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; onStop does not clear this cached view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Marks position as current, then, only when the service is bound and the adapter yields an
     * item, hands the playlist to the service, turns off its auto-play and starts the play action
     * with the track index. startService keeps the service alive beyond the binding.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView must already be set up by onCreate; without an adapter nothing is played,
        // although the current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateServiceState treat the title as unset
                // and refresh it with the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected later updates the UI; otherwise the UI is refreshed right
                // away.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can be restored from
     * instance state later.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm
     * constants.
     */
    private String getSoundTypeName(int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(nameResId);
        return name;
    }

    /**
     * Returns the lower-cased type name followed by _event, i.e. audio_event.
     */
    private static String buildEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194621_activity_title);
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
     * After the base class loads ads, the banner is placed into the contentAdLayout container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A base
     * playlist carrying folder, source, stored modes and id is published with setCurrentPlaylist
     * before startService, the service is told which resource arrays to expand and to save the
     * result to the JSON file, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio194621_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio194621/playlist_662325_661033_194621";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Uses the same id as the playlist built directly in onCreate, so both ways of building
        // describe one playlist identity.
        builder.id = getClass().getName();
        Playlist originalPlaylist = builder.build();
        Audio194621_PlaylistManager.setCurrentPlaylist(originalPlaylist);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194621_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194621_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194621_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194621_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194621_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and otherwise swapping the
     * playlist in, then scrolls to the row saved by savePlaybackState. Auto-play is then
     * considered only when both playlist and service exist; an explicit autoPlayIndex wins over
     * autoPlayPending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio194621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences uses a file private to this activity, separate from the mode preferences
        // kept by getAppPreferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int moveToPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(moveToPos);
        }
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // Playback starts only if the service is stopped, or paused on a different playlist.
            // Example: service playing another playlist, nothing happens; paused on another
            // playlist, the requested track starts; paused on this playlist, it stays paused.
            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do, so autoPlayPending is
                // left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The shuffle and repeat modes live in this app-wide preferences file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; valueOf throws for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same scheme as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Saves the first fully visible row, or 0 when none is fully visible such as an empty list,
     * plus the playlist's playback state name and current index, into this activity's preferences.
     * Nothing is written before the layout manager exists. refreshPlaylistView reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int moveToPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (moveToPos == RecyclerView.NO_POSITION)
                moveToPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", moveToPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service queue matches the activity's current playlist, the new playlist simply
        // replaces it. Otherwise the service must be playing a playlist isSameAs the new one, or
        // the method leaves the service untouched; in that case the service's current item is
        // located in the new playlist so playback position is not lost.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepare();
                if (!serviceQueue.matches(playlist)) {
                    if (!serviceQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceQueue.getCurrentIndex();
                    // The service queue's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the item is found in the new playlist
                    // by identity, then by uri. Example: service plays item X, which sits at row 5
                    // of the new list, so row 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(serviceQueue.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state whenever a service
                // queue exists, even when only the simple replacement applied.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads both modes back from preferences, so indicators reflect the persisted values rather
     * than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's; most UI
     * updates and all AudioServiceReceiver broadcasts are gated on it.
     */
    private boolean isPlayingQueue() {
        boolean isPlaying = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    // From Android M on, modifying system settings needs the user's explicit permission.
    private boolean canWriteSettings() {
        boolean allowed;
        // Settings.System.canWrite exists only from API 23, so older versions skip the call and
        // are treated as allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowed = android.provider.Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Defaults to true when the telephony service is unavailable; PHONE_TYPE_NONE marks a device
     * without a voice radio, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null)
            hasPhone = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * With the menu item present, its action view becomes the spinner layout and no deferred
     * request remains; without it, refreshSpinning defers the request to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed never
     * appears after a stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop nulls it. When no service is bound or it
     * plays another playlist, everything resets to a disabled no-track state; otherwise the bar's
     * range, position and times come from the service, and progressUpdater starts ticking while it
     * plays.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingQueue()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum and the total time use the service's duration value,
                    // and its position values share those units. A duration of -1 shows 0:00 as
                    // the total.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, nothing was
                    // shown yet, or it still says no track, so texts set by broadcasts such as
                    // errors or stream titles survive.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call. Only user drags act: they seek the service when it plays
                // this playlist and always update the current-time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingQueue())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Polls the service position once per second while it plays; it stops re-posting itself when
     * playback stops or after onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Hands the current playlist to the manager with setCurrentPlaylist before startService, so
     * the manager has it when it handles the SAVE intent, and asks it to write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.action.SAVE", null,
                this, Audio194621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194621_playlist.json");
        Audio194621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache entries of every playlist item with file presence and current playback,
     * returning whether any entry changed so onPostExecute can redraw the list. The activity field
     * must be assigned before execute, since doInBackground dereferences it; onStop cancels the
     * task, and the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio194621 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // needsView takes CacheSettings.isCacheEnabled(); when false, every pinned or
                // downloaded entry is unpinned or reset, since no file is treated as usable.
                boolean needsView = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String fromUri = trackItem.uri;
                        // Without a service only pin state is fixed. A pinned entry stays pinned
                        // only if caching is enabled and its file exists, else it is unpinned; an
                        // unpinned DOWNLOADED entry becomes pinned when that holds, else it is
                        // reset to NONE. playlistChanged is set only when an entry actually
                        // changes.
                        if (activity.audioCacheService.isReady(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (needsView && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setPinned(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (needsView && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                } else {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, and every isCurrent use below is paired with isPlayingQueue
                    // anyway.
                    boolean isPlayingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null)
                            continue;
                        String fromUri = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (!(needsView && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(fromUri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (needsView && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is enabled and
                            // the track is downloadable and not a live stream.
                            if (queueDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(trackItem.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingQueue || !isCurrent)) {
                                activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; a stopped service changes nothing
                        // here.
                        if (isPlayingQueue && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // onPostExecute runs on the UI thread; the cancellation check keeps a task cancelled
            // in onStop from touching the list.
            if (!isCancelled()) {
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Null or empty text is ignored, so callers can pass optional toast texts straight through.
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
    
    // -----------------------------------------------------------------
    // override methods starting with 'on'
    // -----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio194621_activity_title);
        // The music-controls bar is a ViewStub inflated with the shared music_controls layout; if
        // inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated view with the stub's own id (R.id.music_controls), which
            // applyToolbarColors looks up.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
        // onCreate wires all controls before restoring state, then picks one of three playlist
        // paths: load through the manager, build directly from resources, or, when the manager is
        // already loading, wait for its broadcast without starting another request.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean mayShowTrackInfo = false;

        // Restores track-info dialog state. mayShowTrackInfo is set when the dialog was showing or
        // a fetch was in flight, which makes the load below request a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mayShowTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                mayShowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            // A spinner request saved before recreation is re-armed, so onCreateOptionsMenu
            // restarts it once the menu exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing AutoPlayTrack extra leaves auto-play off.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Starting another load while the manager is already loading is avoided; its broadcast
        // will deliver the playlist instead.
        if (!Audio194621_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194621_track_types,
                    R.array.Audio194621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The second value is 86400000 ms, i.e. a saved playlist up to 24 hours old may be
                // used; 0 applies while track-info state is being restored.
                loadPlaylist(showingTrackInfo || mayShowTrackInfo ? 0
                        : 86400000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the list can be shown without waiting for any
                // broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio194621/playlist_662325_661033_194621";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio194621_track_files,
                        R.array.Audio194621_track_titles, R.array.Audio194621_track_descriptions,
                        R.array.Audio194621_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved value is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio194621_track_types,
                        R.array.Audio194621_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion from before recreation is shown as a spinning refresh action.
            if (Audio194621_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not
                        // reconstructed after the next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the task and clears pendingInfoItem so a late result
                        // is ignored; removeDialog discards the dialog so the next request builds
                        // and prepares a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and clearing pendingInfoItem makes any late metadata callback do
        // nothing once the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // Stops the blink timer so it no longer toggles the time text after destruction.
        blinkTitleHelper.stop();
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                Intent sendIntent;
                String shareText = "";
                // Share text prefers the service's now-playing text, unless it is the no-track
                // string, plus the current track's uri when shareable. Without a loaded track it
                // describes the playlist's current item, and if the text is still empty it uses
                // the TitleFormatter fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(track);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleFormatter.format(this, lastTrackIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The visible row is saved before expanding so refreshPlaylistView can scroll back
                // to it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio194621_activity_title);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even if the process is
        // later killed.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its text; scrolling earlier would have no content height
                                    // to scroll within.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams fetch stream info through HtmlFetchTask; files read their tags
                // through AssetInfoTask for assets or RemoteInfoTask otherwise. Each result
                // handler checks pendingInfoItem first, so results arriving after a cancel are
                // dropped.
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    if (item.type.isLiveStream()) {
                        // When the uri equals lastBadHtml no request is made and the dialog shows
                        // the title with no stream details.
                        if (hasNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            HtmlFetchTask.ResultCallback resultHandler = new HtmlFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if (pendingInfoItem != null)
                                        showTrackInfo(pendingInfoItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(resultHandler);
                            infoTask = task;
                            String fileUrl = item.uri;
                            task.execute(new String[]{fileUrl});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener resultHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Fills every dialog field from the tag result and clears the
                                // pending state before showDialog(2), which reads those fields in
                                // onPrepareDialog.
                                if (pendingInfoItem != null) {
                                    removeDialog(3);
                                    trackInfoTitle = pendingInfoItem.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingInfoItem.description;
                                    pendingInfoItem = null;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    infoTask = null;
                                    showDialog(2);
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder, falling back to the
                        // built-in folder name without a playlist. Example: folder
                        // Audio194621/playlist_662325_661033_194621 and uri a.mp3 open
                        // Audio194621/playlist_662325_661033_194621/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultHandler);
                            infoTask = task;
                            String fileUrl = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio194621/playlist_662325_661033_194621";
                            if (audioFolder != null && !"".equals(audioFolder))
                                fileUrl = audioFolder + "/" + fileUrl;
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed; the failure path clears the fetch state, removes the
                            // progress dialog and toasts the uri.
                            try {
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                            infoTask = task;
                            String fileUrl = item.uri;
                            task.execute(new String[]{fileUrl});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            String string = getString(R.string.error_unable_to_get_track_info);
                            showToast(string);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                menuItem = submenu.findItem(mode == Playlist.RepeatMode.ONE_TRACK ?
                        R.id.repeat_mode_single : mode == Playlist.RepeatMode.ALL_TRACKS ?
                        R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared whatever the outcome, including for codes passed to the
        // base class.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen; the outcome is decided by checking
        // canWriteSettings again rather than by resultCode, and a grant continues with the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194621_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved state is read back in onCreate, so nothing further is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save already in progress is not duplicated; otherwise the expandable playlist is
        // written out whenever the activity stops.
        if (playlistExpandable && !Audio194621_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the binds in onStart; the flags are cleared so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Dropping these cached views makes the next updateServiceState look them up afresh and
        // refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // -------------------------------------------------------------------------
    // listener interface methods
    // -------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play action, so the service plays
                    // this playlist from its current index, or index 0 without one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio194621_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            int groupId = menuItem.getGroupId();
            int position = menuItem.getItemId();
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            TitleFormatter.format(this, lastTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    return true;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            // Setting the pending item before showDialog(3) is required, since
                            // onPrepareDialog for that dialog reads it to start the fetch.
                            pendingInfoItem = trackInfo;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Download-and-play: the play intent for the service, with playlist id,
                        // manager prefix, title and a nested PendingIntent to reload the playlist,
                        // is wrapped in a PendingIntent handed to the cache download, or to a
                        // DOWNLOAD intent when the cache service is not bound.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so fresh request codes from IdGenerator keep each one distinct.
                            int id = IdGenerator.next();
                            Playlist serviceQueue = playlist;
                            String itemTitle = item.title;
                            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (serviceQueue != null)
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", serviceQueue.id);
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio194621_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", itemTitle);
                            Intent playlistIntent = Audio194621_PlaylistManager.createLoadIntent(this,
                                    "Audio194621_playlist.json");
                            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this, id, intent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio194621_activity_title);
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Downloads only downloadable, non-live tracks; without a bound cache
                        // service the service is started with a DOWNLOAD intent that asks for no
                        // auto-play.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                // Without a bound cache service, ask the service to start and download.
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getString(R.string.Audio194621_activity_title);
                    return true;
                // Pause, stop and rewind act on the service only when this row is the current one
                // of the playlist the service is playing; otherwise control breaks out and the
                // method still returns true.
                case 16: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            updated = true;
                        }
                    }
                    if (updated) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            updated = true;
                        }
                    }
                    if (updated) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                // Rewinding seeks the service to 0 when the row is playing, and in either case
                // resets the stored cache progress for the row's uri before redrawing the list.
                case 18: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView no-position value, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        buildEventName();
        getString(R.string.Audio194621_activity_title);
    }

    // -------------------------------------------------------------------------
    // activity methods sensitive to other variables
    // -------------------------------------------------------------------------

    @Override
    protected final boolean shouldShowAds() {
        // The helper is asked with the key none whether ads are enabled.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the playback UI from the service's local broadcasts, ignoring all of them unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue())
                return;
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // position; Playing refreshes everything from the service; Paused starts
                    // blinking the time; Stopped resets the bar and clears the title unless it
                    // already shows no track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                }
                // The list is redrawn after every state change so row state reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // An empty text shows no track; a text arriving while the service is stopped
                // blanks the title instead, unless it currently shows no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the track title and stay until another title update
                // arrives.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the activity's playlist
     * with the stored modes reapplied, are synced into the service and shown; a playlist that
     * could not be loaded triggers expansion from resources; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceQueueSynched;
            if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service queue is empty or isSameAs the old playlist is decided
                // before the playlist is replaced, since the comparison must use the old one.
                serviceQueueSynched = false;
                if (audioService != null) {
                    Playlist serviceQueue = audioService.getPlaylist();
                    if (serviceQueue == null || serviceQueue.isSameAs(playlist)) {
                        serviceQueueSynched = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again right away, with the modes reapplied
                    // above.
                    savePlaylist();
                    if (serviceQueueSynched) {
                        // serviceQueueSynched can only be true when audioService was non-null, so
                        // this dereference follows from that check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isPlayingQueue()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceQueueSynched = false;
                if (audioService != null) {
                    Playlist serviceQueue = audioService.getPlaylist();
                    if (serviceQueue == null || serviceQueue.isSameAs(playlist)) {
                        serviceQueueSynched = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio194621_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceQueueSynched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service comes from the ServiceBinder's reference holder; the binder is assumed to
            // be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            // Connection order matters: the UI is refreshed first, then the activity and service
            // agree on one playlist object, then any pending auto-play starts.
            serviceBound = true;
            updateServiceState();
            if (audioService != null && isPlayingQueue()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                // A non-empty service queue that isSameAs this playlist is adopted, so the
                // activity and service share one object and its index and state changes are
                // visible to both; a null or empty queue receives this playlist instead.
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    if (playlist.isSameAs(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceQueue);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs here when the service connects after the playlist was set,
                // matching the path in refreshPlaylistView for the opposite order.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cache service is read from the same ServiceBinder reference holder as the audio
            // service and is dereferenced at once, so a cleared reference would fail here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            // Sets audio_cache.dat as the service's current file and preloads
            // Audio194621_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio194621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing playbackNotifier is the only use of that field in this class.
            playbackNotifier = null;
        }
    };

    // Blinks the current playback time while playback is paused.
    private void startTitleBlink() {
        if (blinkTitleHelper != null)
            blinkTitleHelper.start();
    }

    /**
     * The time text is forced visible because a blink tick may have left it invisible; this only
     * happens once the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkTitleHelper != null && currentTimeView != null) {
            blinkTitleHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies the current toggle value and then flips it, so successive ticks alternate
     * between showing and hiding the time; ticks before the time view is looked up change nothing.
     */
    private BlinkTimer blinkTitleHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE
                        : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });
}
