/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * steers a bound AudioService through start-service intents, while a bound AudioCacheService
 * handles downloads and cached files. Loading, expanding from resource arrays and saving run in
 * Audio194604_PlaylistManager, which hands the Playlist object over through its static
 * current-playlist slot and reports back by local broadcasts. The service reports state, position
 * and title the same way. onStart binds both services and registers the receivers, and onStop
 * undoes all of it; audioService and cacheService receive instances only from the connection
 * callbacks. Repeat and shuffle modes live in a named preferences file, the list scroll position
 * in the activity's own preferences, and row context menus put the action in the group id and the
 * row position in the item id.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio194604 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Reacts to playback broadcasts from AudioService; it is registered in onStart and dropped in
     * onStop. Every broadcast is ignored unless the service's playlist isSameAs this screen's
     * playlist, so playback started from another screen never repaints these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Each action handled here must also be added to the IntentFilter built in onStart,
            // otherwise the broadcast never reaches this receiver.
            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. PlaybackState.valueOf needs an exact constant
                // name, so a missing or unknown extra throws instead of reaching the default
                // branch.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // Preparing means a new track is loading. The title is taken from the service
                    // right away, the pause button replaces play, any pause blink stops, and the
                    // bar and elapsed time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused brings the play button back and starts the elapsed-time blink, which
                    // runs until a Preparing, Playing or Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The title is blanked only when it is not already the no-track text, so a
                    // no-track label set by refreshPlayerUi is kept after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // All rows are redrawn after any state change, so row views that depend on the
                // playing item follow the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the bar's maximum, which refreshPlayerUi
                // takes from getDuration; the elapsed text is formatted from the same value.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no-track text. A non-empty title that
                // arrives while the service is stopped becomes an empty string when the view
                // already shows a title other than the no-track text, so a stopped player does not
                // show a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // Errors are written into the title line; a broadcast without a message leaves the
                // title as it was.
                final String errMsg = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }
 
    /**
     * Handles results from Audio194604_PlaylistManager. The playlist itself is not in the intent:
     * the receiver reads it from the manager's static getCurrentPlaylist slot, so the broadcast
     * only signals that the slot is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, syncPlayer stays true only when the service is
                // bound and either holds no playlist or holds one isSameAs the old local playlist.
                // Example: a bound service playing another screen's list gives false || (true &&
                // true), so syncPlayer becomes false and the service keeps its own list. The test
                // runs before playlist is replaced, so it compares against the old list.
                boolean syncPlayer = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncPlayer = false;
                }
                // The modes are read from preferences before the swap and copied onto the loaded
                // list, so the user's current repeat and shuffle choice wins over whatever the
                // saved file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio194604_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point playlist already refers to loaded, so inside
                    // syncServicePlaylist the field and the argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is written back through the manager at once; the
                    // expanded branch below skips this because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by zeroing startIndex,
                        // so the service always starts from its playlist's own current index logic
                        // rather than an older offset.
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi never starts the pause blink, so it is restarted here; a
                    // reload during a pause would otherwise leave the elapsed time steady.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // the refresh indicator started by expandPlaylist is stopped when
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives here.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync test and mode copy as the loaded branch: the service is updated only
                // when it is bound and holds no list or the same list.
                boolean syncPlayer = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio194604_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even when the manager's slot held no playlist, so an expand
                // that produced nothing does not leave the spinner running.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant exactly, or valueOf throws.
                // Only ERROR_EXPANDING needs work here: it stops the indicator that expandPlaylist
                // started.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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
     * Registered in onStart for the two result actions of SetRingtoneService, which setTrackAs
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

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
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key and outside
     * taps, so callers reset their pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setPositiveButton(android.R.string.ok, listener);
        adb.setNegativeButton(android.R.string.cancel, listener);
        adb.setOnCancelListener(cancelListener);
        final Dialog dlg = adb.create();
        dlg.show();
    }

    /**
     * Plays the row at selected. The local playlist's cursor moves first, then the same object is
     * handed to the service and the index is also sent as TRACK_INDEX in the play intent. Nothing
     * is sent when the adapter has no item at that position or audioService is null; the cursor
     * move still happens.
     */
    private void playTrack(final int selected) {
        if (playlist != null) {
            playlist.setCurrentIndex(selected);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selected) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", selected);
            startService(playIntent);

            // The cached title view is dropped so the next setTrackTitle looks it up again with
            // findViewById.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same play intent lets
            // onServiceConnected repaint the controls once the service arrives; isBindRequested
            // stops onStart from sending a second bind meanwhile.
            if (!serviceConnected) {
                isBindRequested = true;
                bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds the share text for one item. With a title the result is the title plus, in brackets,
     * whichever of album, artist and year are non-empty, joined by ", ", followed by a space and
     * the URI when isUriShareable. Without a title it is the URI alone, or empty. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The result is then
     * formatted into the listening_to string resource.
     */
    private String buildTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String playlistAlbum = item.album;
                final String playlistArtist = item.artist;
                final String playlistYear = item.year;
                final boolean hasAlbum = playlistAlbum != null && playlistAlbum.length() > 0;
                final boolean hasArtist = playlistArtist != null && playlistArtist.length() > 0;
                final boolean hasYear = playlistYear != null && playlistYear.length() > 0;
                desc = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += playlistAlbum;
                        if (hasArtist) {
                            desc += ", " + playlistArtist;
                        }
                        if (hasYear) {
                            desc += ", " + playlistYear;
                        }
                    } else if (hasArtist) {
                        desc += playlistArtist;
                        if (hasYear) {
                            desc += ", " + playlistYear;
                        }
                    } else if (hasYear) {
                        desc += playlistYear;
                    }
                    desc += ")";
                }
                if (item.isUriShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                final String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Context menu group ids. The row position travels as the menu item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId. The
     * ringtone, notification and alarm values also serve as permission request codes, which
     * onRequestPermissionsResult maps back to the same action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Builds a row's menu only for a valid index. A row whose item is null still gets the generic
     * header and the sound and share entries, but no track-info entry. The ringtone entry also
     * needs hasPhone, which is false only when the device reports PHONE_TYPE_NONE.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
 
    /**
     * Dispatches row menu choices. An item id of -1 means the item did not come from a row menu,
     * so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedPosition = item.getItemId();
        if (selectedPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info is fetched asynchronously. pendingItem is stored first, then showDialog runs
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads pendingItem and starts the
        // fetch; storing it after showDialog would leave the first showing without an item.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem clickedItem = playlist.getItem(selectedPosition);
                if (clickedItem != null) {
                    clickedItem.type.isLiveStream();
                    pendingItem = clickedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // The outer switch is labelled so that cases inside the nested switch can leave both
        // switches at once with break groups, which lands on the final return true.
        groups:
        switch (groupId) {
        // Setting a sound needs two permissions: the system write-settings grant on API 23 and
        // later, then external storage. With write-settings already allowed the flow goes straight
        // to the storage step; otherwise the settings screen opens and onActivityResult resumes
        // with the stored group and row.
        case MENU_GROUP_RINGTONE:
             if (ringtoneAllowed) {
                 if (canWriteSettings()) {
                     requestStoragePermission(MENU_GROUP_RINGTONE, selectedPosition);
                     return true;
                 }
                 requestSettingsPermission(MENU_GROUP_RINGTONE, selectedPosition);
                 return true;
             }
             break;
        case MENU_GROUP_NOTIFICATION_SOUND:
             if (notificationAllowed) {
                 if (canWriteSettings()) {
                     requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, selectedPosition);
                     return true;
                 }
                 requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, selectedPosition);
                 return true;
             }
             break;
        case MENU_GROUP_ALARM_SOUND:
             if (alarmAllowed) {
                 if (canWriteSettings()) {
                     requestStoragePermission(MENU_GROUP_ALARM_SOUND, selectedPosition);
                     return true;
                 }
                 requestSettingsPermission(MENU_GROUP_ALARM_SOUND, selectedPosition);
                 return true;
             }
             break;
        // Sharing sends the item's description as plain text through ACTION_SEND; a missing
        // playlist or item shows a toast and nothing is sent.
        case MENU_GROUP_SHARE:
            if (shareAllowed) {
                Intent shareIntent = null;
                int msgId;
                if (playlist != null) {
                    final AudioItem sharingItem = playlist.getItem(selectedPosition);
                    if (sharingItem != null) {
                        String desc = buildTrackDescription(sharingItem);
                        // An empty description falls back to the listening_to text built from
                        // currentTrackIndex through TitleFormatter.
                        if (desc.length() == 0) {
                            desc = getString(R.string.listening_to,
                                    TitleFormatter.format(this, currentTrackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                    } else {
                        msgId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        default:
            // Groups 11 to 19 are the cache actions of the playlist rows.
            switch (groupId) {
                // Group 11 downloads the item and plays it afterwards. Only downloadable items
                // that are not live streams qualify. It builds a play PendingIntent carrying the
                // row index, player type, playlist id, the manager's package prefix, the title
                // when non-empty, and a nested PendingIntent that reloads PLAYLIST_FILE, and gives
                // it to the cache service as the autoplay intent.
                case 11: {
                    if (playlist != null) {
                        final AudioItem option = playlist.getItem(selectedPosition);
                        if (option != null && option.isDownloadable() && !option.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). With flags 0, a matching intent under a code
                            // already in use would return the earlier PendingIntent with its old
                            // extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = option.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio194604_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio194604_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pending != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes to AudioCacheService as a DOWNLOAD start
                                // intent with AUTOPLAY set, which also creates the service if
                                // needed. The plain break leaves only the inner switch, so control
                                // reaches the return true below it.
                                if (cacheService != null) {
                                    cacheService.download(option.uri, false, true, pending);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", option.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groups;
                }

                // Group 12 downloads without playing afterwards, using the same downloadable and
                // not-live checks and the same bound-or-intent choice as group 11, with AUTOPLAY
                // false.
                case 12: {
                    if (playlist != null) {
                        final AudioItem option = playlist.getItem(selectedPosition);
                        if (option != null && option.isDownloadable() && !option.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(option.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", option.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break groups;
                }

                // Group 13 cancels a download and works only while the cache service is bound;
                // there is no intent fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem option = playlist.getItem(selectedPosition);
                        if (option != null) {
                            cacheService.cancelDownload(option.uri);
                            return true;
                        }
                    }
                    break groups;
                }

                // Groups 14 and 15 both play the row, exactly as a tap on it does.
                case 14:
                case 15:
                    playTrack(selectedPosition);
                    break;

                // Pause (16) and stop (17) act only when the row is the current item of the
                // playlist the service is playing; for any other row nothing is sent and the menu
                // still counts as handled.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break groups;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break groups;
                }

                // Group 18 restarts the row from its beginning. For the row that is current in the
                // service's playlist it also seeks the player to 0. For any row it resets the
                // stored progress in the cache service when bound, and the list is redrawn only
                // when one of these changes happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(selectedPosition), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(selectedPosition), 0);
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
                    break groups;
                }

                // Group 19 deletes the row's cached file, directly through a bound cache service
                // or otherwise with a DELETE start intent.
                case 19: {
                    if (playlist != null) {
                        final AudioItem option = playlist.getItem(selectedPosition);
                        if (option != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(option.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", option.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break groups;
                }

                // Unknown group ids go to the superclass, so context menus built elsewhere in the
                // activity still work.
                default:
                    return super.onContextItemSelected(item);
            }
            getAnalyticsEvent();
            getString(R.string.Audio194604_activity_title);
            return true;
        }
        // Every path through groups 1 to 19 ends in true, including the ones where no action was
        // possible, so those menu choices are always treated as handled.
        return true;
	}

    /**
     * Keeps the text in statusText even when the view cannot be found, because other methods
     * compare statusText with the no-track string before replacing the title. The view is looked
     * up lazily and cached in trackTitleView.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the cache settings and the current
     * playback, off the UI thread. The activity field must be set before execute, since
     * doInBackground reads it on its first step. The Boolean result tells whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio194604 activity;
        @Override
        protected final Object doInBackground(Object... params) {
            boolean keepCached, downloadQueued;
            boolean changed = false;
            Playlist sourcePlaylist;

            sourcePlaylist = activity.playlist;
            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (sourcePlaylist != null && activity.cacheService != null) {
                keepCached = CacheSettings.isCacheEnabled();
                downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, playing is the service's current item when the service
                // plays this playlist, otherwise the AudioItem.empty() value; isSameAs against it
                // then decides per row whether that row is the one being played.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel(true) in onStop ends
                    // the scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playing);
                            // Only records that the cache service reports as ready are examined;
                            // other rows keep their records untouched.
                            if (activity.cacheService.isReady(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned record stays pinned only while caching is enabled and
                                // its file still exists on disk. An unpinned record in DOWNLOADED
                                // state becomes pinned under the same test, or drops back to NONE
                                // when the test fails.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are downloaded here when auto-download is on,
                                // with the same downloadable and not-live rule as the menu. A
                                // record left as PLAYING or STREAMING that is not the service's
                                // current item of this playlist is reset to STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isPlayingItem) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row being played gets STREAMING or PLAYING depending on the
                            // service's mode, or PAUSED; a service that is neither playing nor
                            // paused leaves the record as it is.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin reconciliation runs; playback states
                    // in the records are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return (Boolean)changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the whole list only when a record changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping playback on the same track. When the
     * service's list does not match the local one but isSameAs the new one, the service's current
     * track is located in the new list and that index becomes current there. A service list that
     * neither matches nor isSameAs the new one is left alone and the method returns without
     * calling setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item at that index is the item
                    // the service reports as current. Otherwise the current item is searched in
                    // newPlaylist with indexOf, then by URI with indexOfUri; -1 from both, or no
                    // current item, leaves newPlaylist's current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores as playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, passing maxAgeMillis as its age limit;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent playIntent = new Intent("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.action.LOAD",
                null,
                this,
                Audio194604_PlaylistManager.class);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playIntent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays in the manager service, with a save
     * requested afterwards. A playlist built from an expander holding only this screen's folder,
     * id and current modes is placed in the manager's static slot before the request starts. The
     * refresh indicator starts here and stops in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent playIntent = new Intent("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio194604_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194604/playlist_662325_661033_194604";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio194604_PlaylistManager.setCurrentPlaylist(expander.build());
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio194604_track_files);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio194604_track_titles);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio194604_track_descriptions);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio194604_track_types);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playIntent);
        startRefreshIndicator();
    }

    /**
     * True only when the service is bound and its playlist isSameAs the local one; the receivers,
     * the seek bar and the prev and next buttons use it to decide whether service state belongs to
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Attaches the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored by saveListPosition. It then carries out any pending auto-play, which
     * needs both a playlist and a bound service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio194604));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }
        // A launch intent's AutoPlayTrack starts that row when the service is stopped, or paused
        // on a different playlist; since && binds tighter than ||, a service paused on this same
        // list stays paused. The request is consumed either way by setting autoPlayTrack back to
        // -1.
        if (autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without an auto-play row, track 0 starts under the same condition only when
            // pendingExpand is set; pendingExpand is cleared after either branch.
            if (!pendingExpand) {
                return;
            }
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        pendingExpand = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), in the activity's own
     * preferences, together with the playlist's playback state name and current index; commit
     * writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int listIndex0 = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = listIndex0 != RecyclerView.NO_POSITION ? listIndex0 : 0;
            SharedPreferences.Editor editor;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (Audio194604.this.playlist != null) {
                        final AudioService.PlaybackState playerState = Audio194604.this.playlist.playbackState;
                        editor.putString("playerState", playerState.name());
                        final int currentTrackIndex = Audio194604.this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The blinker is stopped only when the time view exists, and the view is then forced visible,
     * so a stop during the hidden half of a blink does not leave the elapsed time invisible.
     */
    private void stopBlinking() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then shows zero progress and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play otherwise. Example: with another screen's list playing, isPlaying
     * is false here, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repaints the controls from the service. The seek bar is looked up on every call because
     * onStop clears it. When the service plays this playlist, the bar's maximum is the track
     * duration and progress and elapsed time come from getPosition, with -1 shown as 0 and 0:00;
     * otherwise the bar is disabled and every control shows the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been set yet or it is
                    // the no-track text, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackLen = audioService.getDuration();
                    setTotalTimeText(trackLen != -1 ? TimeFormatter.format(trackLen) : "0:00");
                    // While playing, progressUpdater is posted to run one second later and then
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // setProgress calls from this class also reach onProgressChanged, with fromUser
                // false, so only user drags seek; the seek is sent only while the service plays
                // this playlist, though the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it; a missing view turns the call into a no-op.
     */
    private void setCurrentTimeText(final String timeDescription) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDescription);
        }
    }

    private void setTotalTimeText(final String timeDescription) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDescription);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the shared toast instead of
     * creating another; null or empty messages are ignored.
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

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Repeat and shuffle modes are kept in this named private file, separate from the activity's
     * own getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name, defaulting to OFF, must be a valid RepeatMode constant or
     * valueOf throws. The fallbacks to the playlist, then the service, then OFF apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defMode = Playlist.RepeatMode.OFF.name();
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defMode));
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defMode));
        }
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, stores it and shows
     * toastMsg when non-empty. Choosing SHUFFLE reorders the local list; the service's list is
     * reshuffled only when hasSameOrder reports an order different from the local list, so a
     * service list already in the local order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the accent color; the other modes reset the
     * shuffle drawable and use the plain icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable
     * but tints it with the accent color, which sets it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the repeat mode directly through setRepeatMode, while the local playlist
     * gets it as a field; both are updated before the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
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
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE turns off the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The spinner lives in the refresh menu item, which may not exist yet. progressActive then
     * records the request so onCreateOptionsMenu starts it once the item exists; the flag is also
     * saved with the instance state.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only API 23 and
     * later need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canDo = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canDo = Settings.System.canWrite(this);
        }
        return canDo;
    }

    /**
     * lastBadHtml holds the last URI whose stream metadata fetch failed. A null URI counts as not
     * different, so no fetch is tried for it.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A cached file is usable only when the cache service is bound, the record names a non-empty
     * file, and that file exists at the path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Delivers a finished stream-info fetch. The task and pending item are cleared first, so
     * onSaveInstanceState no longer stores the fetch as in progress; the dialog work is posted to
     * handler, which was created on the main thread with the activity.
     */
    private void showTrackInfo(final AudioItem clickedItem, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // With metadata, the dialog title becomes the item title, a blank line and the
                    // current song title when there is one. The stream text lists online or
                    // offline status (streamStatus non-zero means online), current and unique
                    // listeners, peak, maximum and bitrate, one per line. Without metadata only
                    // the item title is used.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                    ? clickedItem.title + sep + sep + trackInfo.getSongTitle()
                                    : clickedItem.title;
                        shoutcastText =
                                getString(trackInfo.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + sep
                                        + getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners, trackInfo.uniqueListeners) + sep
                                        + getString(R.string.metadata_peak_listeners,
                                            trackInfo.peakListeners) + sep
                                        + getString(R.string.metadata_max_listeners,
                                            trackInfo.maxListeners) + sep
                                        + getString(R.string.metadata_bitrate,
                                            trackInfo.bitrate);
                    } else {
                        trackInfoTitle = clickedItem.title;
                    }
                    // Artist, album and year are emptied for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = clickedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(clickedItem.uri);
                }
            });
        }
    }

    /**
     * Polls the service once a second while it plays. The chain ends when isPlaying turns false or
     * audioService is null, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The playlist travels to the manager through its static slot, set before the SAVE request
     * starts; only the file name goes into the intent.
     */
    private void savePlaylist() {
        final Intent playIntent = new Intent("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.action.SAVE",
                null,
                this,
                Audio194604_PlaylistManager.class);
        playIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio194604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playIntent);
    }

    /**
     * Second step of setting a sound. The menu group and row are kept in fields because a grant
     * comes back asynchronously in onRequestPermissionsResult, which receives the menu group as
     * its request code. With storage already granted the sound is set at once and both fields go
     * back to -1.
     */
    private void requestStoragePermission(int requestCode, int selectedPosition) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = selectedPosition;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains the need first.
            // OK asks for the permission with the stored group as request code; declining or
            // cancelling clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int when) {
                                switch (when) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio194604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each menu group maps to its RINGTONE_TYPE value; any other code sets nothing but
            // still clears the stored request.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setTrackAs(selectedPosition, RINGTONE_TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setTrackAs(selectedPosition, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setTrackAs(selectedPosition, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound on API 23 and later. After confirmation the system's
     * write-settings screen opens for this package, and onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE continues with the stored group and row; declining or
     * cancelling clears them.
     */
    private void requestSettingsPermission(int requestCode, int selectedPosition) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = selectedPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int when) {
                        switch (when) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Sends one playlist item to SetRingtoneService after several checks: external storage must be
     * mounted, the index valid, the item not a live stream, and a ringtone also needs hasPhone.
     * Each failed check shows a long toast instead. The service gets the item, the playlist folder
     * and the sound type.
     */
    private void setTrackAs(final int selected, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio194604.this, msg,  Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(selected)) {
                selectedItem = playlist.getItem(selected);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(Audio194604.this, msg,  Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(Audio194604.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    final Intent playIntent = new Intent(Audio194604.this, SetRingtoneService.class);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(playIntent);
                }
            } else {
                Toast.makeText(Audio194604.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio194604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RINGTONE_TYPE values to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Tints the player controls. A color of -1 asks for the toolbar theme's text color; when that
     * theme attribute is missing, accentColor keeps its previous value. iconColor, used for the
     * shuffle and repeat indicators, is the theme's secondary text color derived with accentColor,
     * or accentColor itself without a theme.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background as it was; the foreground color always
     * goes through applyIconColor, where -1 means the theme color.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyIconColor(color);
    }

    private static final String PLAYLIST_FILE = "Audio194604_playlist.json";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit passed when reloading the
     * saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog each
	 * time showDialog runs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the menu group codes used for the storage permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * These values equal RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

 	private static boolean enabledFlag = true;
	/**
	 * Consulted by shouldShowAds with the key "none".
	 */
	private static MivorioActivity.ActivityHelper accessGate = new MivorioActivity.ActivityHelper();
 
    /**
     * Contents of the track-info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can fill the dialog again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Used only to build the fallback share text through TitleFormatter.
     */
    int currentTrackIndex = -1;

    /**
     * Last text put in the title line, saved with the instance state; compared with the no-track
     * string before titles are replaced.
     */
    private String statusText;
    /**
     * The list shown on screen. After a service connection it may be the service's own instance,
     * so cursor changes then reach the service as well.
     */
    private Playlist playlist;
    /**
     * volatile so that a write from a fetch callback is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Sound request awaiting a permission result; -1 in both means none is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private CacheCallbacks cacheSession;

    /**
     * Views found lazily and cached; onStop and playTrack clear some of them so they are looked up
     * again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The refresh item that hosts the spinner; null until onCreateOptionsMenu runs, or when the
     * menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    /**
     * needRefresh keeps the refresh entry in the options menu; playlistExpandable marks a list
     * that comes from the manager service rather than one built directly from resources.
     */
    private boolean pendingExpand;
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;
    TrackInfoTask infoTask;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;

    private int displayRotation = -1;
    // Both colors start unset until the theme is applied.
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int controlsColor;

    AudioItem pendingItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Row requested by the launch intent's AutoPlayTrack extra; -1 means none, and whichever of
     * refreshList or onServiceConnected acts on it resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceConnected means the connection is live; isBindRequested means a bind has been sent,
     * which keeps onStart from sending another.
     */
    private boolean serviceConnected = false;
    private boolean isBindRequested = false;
    /**
     * Switches for the row menu: ringtone, notification and alarm entries start off and sharing
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * The visibility that the next blink tick applies to the elapsed time.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set once the cache service connects; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * On connect, the local list adopts the service's list when the service holds a non-empty list
     * isSameAs the local one, so both share one object and one cursor; a service holding nothing,
     * or an empty list, gets the local list. Any pending auto-play then runs and the mode
     * indicators are redrawn.
     */
    private ServiceConnection musicConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist serverPlaylist = audioService.getPlaylist();
                // A non-empty service list that is not the same list is left untouched, so another
                // screen's playback continues.
                if (serverPlaylist != null && serverPlaylist.size() != 0) {
                    if (playlist.isSameAs(serverPlaylist)) {
                        playlist = serverPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serverPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop's unbind check uses it.
            serviceConnected = false;
        }
    };

    /**
     * On connect the cache service is given its current data file and asked to preload this
     * screen's file; on disconnect cacheSession is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio194604_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Saves the in-progress fetch item, the last failing URI, the dialog contents, the refresh
     * flags and the title, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final boolean shouldShowAds() {
		return accessGate.isEnabled(this, "none");
	}

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a sound request is
     * stored, the storage step follows; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls stub, wires the buttons to onClick, sets up the list, restores saved
     * state, reads the auto-play row and then obtains a playlist, finishing with the display
     * rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio194604_activity_title);

        ViewStub controlsLayout = (ViewStub)findViewById(R.id.music_controls);
        if (controlsLayout != null) {
            controlsLayout.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            controlsLayout.setInflatedId(-1);
            View controlsView = controlsLayout.inflate();
            if (controlsView == null) {
                controlsLayout.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // showingInfo is also set when a fetch was in progress, so either case drops the age
            // limit below to 0.
            showingTrackInfo = showingInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;
        // When the manager is idle, an expandable list is loaded from its saved file with a
        // one-day age limit, or 0 while a track-info dialog or fetch is being restored; a list
        // that cannot expand is built directly from the resource arrays and shown at once. While
        // the manager is busy the result is left to PlaylistManagerReceiver.
        if (!Audio194604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio194604_track_types,
                            R.array.Audio194604_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = !showingTrackInfo && !showingInfo
                    ? ONE_DAY_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194604/playlist_662325_661033_194604";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio194604_track_files,
                        R.array.Audio194604_track_titles,
                        R.array.Audio194604_track_descriptions,
                        R.array.Audio194604_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio194604_track_types,
                                R.array.Audio194604_track_files);
            }
            // A recreated screen shows the spinner again when the manager is still expanding.
            if (Audio194604_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdManager.showBanner(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        applyIconColor(-1);
	}

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    /**
     * The share entry is forced into the action bar, and the refresh entry is kept only when
     * needRefresh is set; a spinner requested before the menu existed starts now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The track-info task is cancelled and the blinker stopped so neither keeps running after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, because refreshList restores it after the expanded
     * list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio194604_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio194604.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service: its now-playing title, then the current item's URI
            // when shareable. Without a service track it uses the local list's current item, and
            // finally the formatted currentTrackIndex.
            case R.id.share:
                String tmpDesc = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        tmpDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (tmpDesc.length() > 0) {
                            tmpDesc += " ";
                        }
                        tmpDesc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    tmpDesc = buildTrackDescription(currentItem);
                }
                if (tmpDesc.length() == 0) {
                    tmpDesc = getString(R.string.listening_to,
                            TitleFormatter.format(this, currentTrackIndex));
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, tmpDesc);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat entries count as handled only with a playlist; shuffle entries apply even
            // without one and then also reach the superclass.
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem currentShuffleModeItem =
                        shuffleModeMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentShuffleModeItem != null) {
                    currentShuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem currentRepeatModeItem = repeatModeMenu.findItem(menuItemId);
                if (currentRepeatModeItem != null) {
                    currentRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group set by requestStoragePermission. A grant sets the stored
     * row as the matching sound; a denial does nothing. The stored request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshList can restore it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from being stopped, an expandable list is refreshed according to the manager's
     * last status: EXPANDED expands again, SAVED reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio194604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Binds AudioService with a START intent unless it is connected or a bind is pending, binds
     * the cache service, registers each of the three local receivers once, and repaints the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !isBindRequested) {
            isBindRequested = true;
            final Intent playIntent =
                    new Intent("com.mivorio.dev661033.app662325.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                        "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters, and forgets the cached title view and seek bar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio194604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Resetting isBindRequested lets the next onStart bind again.
        if (serviceConnected) {
            unbindService(musicConnection);
            serviceConnected = false;
            isBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshIndicator();
    }

	@Override
    public void onClick(View view) {
        if (view == null) return;
        final int viewId = view.getId();
        switch (viewId) {
            // Play gives the local list to the service and starts its current index, or 0 without
            // a playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    final int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", startTrack);
                    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getString(R.string.Audio194604_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            // With this list playing, prev and next go to the service; otherwise only the local
            // cursor moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio194604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio194604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String msg;
                switch (repeatMode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
	}

    @Override
    public final void onItemClick(int selected) {
        // Negative positions are ignored.
        if (selected < 0) { return; }
        playTrack(selected);
        getAnalyticsEvent();
        getString(R.string.Audio194604_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio194604_activity_title);
    }

    /**
     * The track-info dialog's OK and cancel both clear showingTrackInfo so it is not saved as
     * open; cancelling the progress dialog cancels the running fetch and drops pendingItem.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio194604.this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio194604.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog each time it is shown. The title falls back to
     * track_has_no_title, and each of artist, album, year, stream info and description shows its
     * heading, line and text only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleValue = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                    titleText.setText(titleValue);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here from pendingItem. Live streams fetch stream metadata unless
            // the URI equals the last failing one, in which case the dialog shows with empty info;
            // other items read tags from the packaged asset or from the remote URI.
            final AudioItem clickedItem = pendingItem;
            if (clickedItem != null) {
                if (clickedItem.type.isLiveStream()) {
                    if (differsFromLastBad(clickedItem.uri)) {
                        pendingItem = clickedItem;
                        HtmlFetchTask fetchTask = new HtmlFetchTask(new HtmlFetchTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo trackInfo) {
                                // A null result marks the URI as failing so the next request skips
                                // the fetch; the dialog still opens with the item's title.
                                if (trackInfo == null) {
                                    lastBadHtml = clickedItem.uri;
                                }
                                showTrackInfo(clickedItem, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = fetchTask;
                        fetchTask.execute(clickedItem.uri);
                        return;
                    }
                    showTrackInfo(clickedItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = clickedItem;
                // Tag results fill artist, album and year, clear the stream text and open the
                // dialog at the top.
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        pendingItem = null;
                        trackInfoTitle = clickedItem.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = clickedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        infoTask = null;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened under the playlist folder, or the default folder when there is
                // no playlist. Example: folder "a/b" and URI "x.mp3" give "a/b/x.mp3"; an empty
                // folder uses the URI alone.
                if (clickedItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String fileUri = clickedItem.uri;
                        String folderName = playlist != null ? playlist.folder : "Audio194604/playlist_662325_661033_194604";
                        String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileUri : fileUri;
                        AssetFileDescriptor result = getAssets().openFd(path);
                        assetInfoTask.execute(result);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(clickedItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(clickedItem.uri);
                return;
            }
            // Without a pending item the progress dialog is dismissed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio194604.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
	}

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
