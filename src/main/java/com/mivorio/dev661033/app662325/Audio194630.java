/*
 * Runs a playlist screen. It shows tracks in a RecyclerView, drives AudioService through start
 * intents for play, pause, stop, previous and next, and mirrors the service's state in a seek bar,
 * time labels and play/pause buttons. The playlist is either built at once from resource arrays or
 * obtained from Audio194630_PlaylistManager, whose load, expand and save results come back as
 * local broadcasts to PlaylistManagerReceiver and replace the shared playlist field. onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop unbinds and
 * unregisters them again; AudioServiceReceiver reacts only while the service plays this same
 * playlist. Shuffle and repeat choices persist in shared preferences and are reapplied to
 * playlists the manager loads or expands, while long-press menus set sounds, share tracks or open
 * a track info dialog filled by background tasks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity registers itself as the click listener of the control buttons and as the adapter's
 * item-click and context-menu listener. Row taps therefore arrive in onItemClick and long-press
 * menus in onCreateItemMenu, while the chosen menu entry comes back through onContextItemSelected.
 */
public class Audio194630 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    public Audio194630() {
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio194630_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always yields "audio_event": the literal "Audio" is lowercased and suffixed, so "Audio" →
     * "audio" → "audio_event". It reads no instance state, which is why it can be static.
     */
    private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * "phone" is the telephony service name, and a phone type of 0 means the device has no radio.
     * When the manager is unavailable, the device is treated as having a radio. onCreateItemMenu
     * uses this to hide the ringtone entry, and setTrackAs uses it to refuse sound type 1.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the visible text
            // instead of queueing another toast behind it. Null or empty messages are dropped
            // before that happens.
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
     * Both buttons share one click listener, so that listener must switch on the button value it
     * receives (-1 for OK, -2 for Cancel). The cancel listener covers dismissal by back press or
     * an outside touch, where no button value arrives.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts a rebuild of the playlist in Audio194630_PlaylistManager. A playlist carrying only
     * the folder, source, modes and the activity class name as id is placed in the manager's
     * current slot. The intent passes the resource ids of the four track arrays plus the JSON file
     * name. The manager answers with PLAYLIST_EXPANDED or ERROR, both handled in
     * PlaylistManagerReceiver, which clears the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio194630_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio194630/playlist_662325_661033_194630";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The builder's result is put into the manager's static slot before the service is
        // started, so it is already in place when the EXPAND intent is handled.
        Audio194630_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194630_track_files);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194630_track_titles);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194630_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194630_track_types);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194630_playlist.json");
        // Asks the manager to write the expanded playlist to Audio194630_playlist.json, the same
        // file that loadPlaylist reads. The next start can then load the file instead of expanding
        // again.
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Requests the saved playlist from Audio194630_playlist.json, passing maxAgeMillis through
     * unchanged. Callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0. Success arrives as
     * PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.action.LOAD", (Uri)null, this, Audio194630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194630_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager saves whatever sits in its current slot, so the activity's playlist is published
     * there before the SAVE intent starts. With a null playlist, the slot is set to null.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.action.SAVE", (Uri)null, this, Audio194630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194630_playlist.json");
        Audio194630_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies the mode to the service, the local playlist, the repeat icon and the REPEAT_MODE
     * preference, skipping each target that is absent. commit() writes synchronously, so
     * getRepeatMode sees the new value at once; onClick's cycling through the modes relies on
     * that. A null message, as passed on the options-menu path, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Besides stopping the blinker, this forces the label back to VISIBLE, because the blink
     * runnable may have left it INVISIBLE partway through a cycle.
     */
    private void stopTimeBlink() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. refreshTrackList reads listIndex back to restore the scroll. The playback state
     * name and current index are stored only when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The inactive mode uses accentColor and the active mode uses tintColor; both colors are
     * computed in applyThemeColor. An unlisted mode resets to the shuffle drawable with the accent
     * filter and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Picks the drawable and the filter color per mode. OFF shows the plain repeat icon in
     * accentColor, ONE_TRACK shows the repeat-one icon in tintColor, and ALL_TRACKS shows the
     * plain icon in tintColor. SRC_IN means only the icon's shape takes the color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * From API 23 onward, writing system settings is a special grant checked with
     * Settings.System.canWrite. Below that version it comes with the install, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * First permission gate for setting a sound. The request type and track are stored in fields
     * before the dialog opens, because the answer arrives later. It comes through onActivityResult
     * with request code 50, after the system write-settings screen for this package returns.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = track;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showChoiceDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Every branch other than OK
                    // clears the pending request, so a later result cannot act on a stale track.
                    case -2:
                        Audio194630.this.pendingPermissionRequest = -1;
                        Audio194630.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        Audio194630.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio194630.this.pendingPermissionRequest = -1;
                        Audio194630.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio194630.this.pendingPermissionRequest = -1;
                Audio194630.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second gate: the storage write permission. The pending fields are set again here because
     * this method is also where onActivityResult resumes. Without the grant, it requests the
     * permission (through a rationale dialog when Android says one is due) with the request type 1
     * to 3 as the request code, then returns; onRequestPermissionsResult finishes the job. With
     * the grant, it sets the sound at once.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionRequest = type;
        pendingTrackIndex = track;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio194630.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio194630.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest equals the type stored at the
                                        // top of this method, so the request code carries that
                                        // type to onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio194630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio194630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
            }

            return;
        }

        // request types 1..3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm)
        switch(type) {
            case 1:
                setTrackAs(track, 1);
                break;
            case 2:
                setTrackAs(track, 2);
                break;
            case 3:
                setTrackAs(track, 4);
                break;
        }

        // Cleared after the immediate path, so onActivityResult cannot replay this request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the request types passed by setSoundWithPermission, and each is
     * turned into the sound type that setTrackAs expects. For example, code 3 granted gives
     * setTrackAs(pendingTrackIndex, 4). An empty grantResults array counts as denied. The pending
     * fields are cleared afterwards on every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackWhich;

        switch (requestCode) {
            case 1: {
                trackWhich = 1;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, trackWhich);
                }
                break;
            }
            case 2: {
                trackWhich = 2;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, trackWhich);
                }
                break;
            }
            case 3: {
                trackWhich = 4;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, trackWhich);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order, and each failure shows a long toast and returns: external storage
     * mounted, playlist present, index valid, track not a live stream, and a phone radio for
     * ringtones (type 1). Only then is SetRingtoneService started with the item, the playlist
     * folder and the sound type. Its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName is evaluated while building the message, so soundType must already
            // be 1, 2 or 4 at this point.
            Toast.makeText(Audio194630.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio194630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(Audio194630.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Audio194630.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && soundType == 1) {
            Toast.makeText(Audio194630.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio194630.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundType);
        Audio194630.this.startService(intent);

    }

    /**
     * Accepts only sound types 1, 2 and 4. Anything else, including request type 3, throws
     * IllegalArgumentException, so callers must map request types first, as setSoundWithPermission
     * does.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+soundType);
        }
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this
     * activity's playlist; otherwise the play button is shown. Visibility 8 is GONE and 0 is
     * VISIBLE, so exactly one of the two is visible whenever both exist. Each button is looked up
     * on first use when not already cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            int visibility;
            if (showPause) {
                visibility = 8;
            } else {
                visibility = 0;
            }

            this.playButton.setVisibility(visibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            int visibility;
            if (showPause) {
                visibility = 0;
            } else {
                visibility = 8;
            }

            this.pauseButton.setVisibility(visibility);
        }

    }

    /**
     * Moves the local playlist's cursor first, then resolves the item through the adapter. If the
     * adapter has no item at that index, or the service is unbound, nothing is sent to the
     * service. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startIndex is reset whenever the service gets this playlist, here and at every other
            // setPlaylist call in this class.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerControls take the branch that
            // re-reads the now-playing text from the service.
            this.trackTitleView = null;
            // When not yet bound, it binds with flag 1 (BIND_AUTO_CREATE) and sets bindRequested,
            // so onStart does not bind a second time. ServiceListener refreshes the controls once
            // the connection is made.
            if (this.serviceBound) {
                this.updatePlayerControls();
            } else {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
            }

        }
    }

    /**
     * Lazily caches the total-time label. This setter and setTimeCurrent do nothing if the layout
     * has no such view.
     */
    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }

    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * If onCreateOptionsMenu has not run yet, there is no refresh item to animate, so the request
     * is kept in progressWhenActionReady. onCreateOptionsMenu replays it, and the flag is also
     * saved across recreation. When the item exists, the spinner layout replaces its action view
     * and the flag is cleared.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }

        this.progressWhenActionReady = pending;
    }

    /**
     * Restores the normal refresh action and drops any deferred request, so a later menu creation
     * does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressWhenActionReady = false;
    }

    /**
     * A color of -1 means the tint is derived from the toolbar theme's text color; if the theme
     * has no toolbar style, tintColor keeps its earlier value. accentColor starts equal to
     * tintColor and becomes the theme's secondary text color when a style exists. Transport
     * buttons, the title and the time labels get tintColor; the shuffle and repeat indicators get
     * accentColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }

        this.accentColor = this.tintColor;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.tintColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }

        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.tintColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.tintColor);
        }

    }

    /**
     * Sets up the views, restores saved dialog and menu state, then decides how the playlist is
     * obtained. Binding the services and registering receivers is left to onStart, so the playlist
     * and the service connection can arrive in either order. Both refreshTrackList and
     * ServiceListener therefore handle auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio194630_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                // If inflation yields nothing, the stub is hidden (8 is GONE).
                controlsStub.setVisibility(8);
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it need not
        // re-measure itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the track info dialog was open or a fetch was still
        // pending (gettingTrackInfo was saved). It is used below to choose a zero max age for the
        // playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // -1 means no track was requested. A non-negative index is consumed once, by
            // refreshTrackList or ServiceListener, whichever runs with both the playlist and the
            // service available.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirstTrack = false;
        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // JSON: with a one-day max age normally, or 0 when the track info dialog is being
        // restored. A non-expandable playlist is built in place from the four resource arrays and
        // shown at once. While the manager is still loading, the result will arrive as a
        // broadcast, so only the flags are set, and only on a fresh start, since otherwise the
        // bundle already restored them.
        if (!Audio194630_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio194630_track_types, R.array.Audio194630_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio194630/playlist_662325_661033_194630";
                expander = expander.fromResources(this, R.array.Audio194630_track_files, R.array.Audio194630_track_titles, R.array.Audio194630_track_descriptions, R.array.Audio194630_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio194630_track_types, R.array.Audio194630_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }

            if (Audio194630_PlaylistManager.isExpanding(this)) {
                // An expansion that is still running shows the spinner again. The deferred flag
                // covers the case where the menu does not exist yet.
                this.showRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the display rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    /**
     * The share item is kept only when shareInActionBar is set, and is then pinned to the action
     * bar (2 is SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when needRefreshAction is
     * set. Its reference is stored for showRefreshProgress, and a spinner requested earlier is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareInActionBar) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWrite is checked again instead. When the grant is present and a
     * request is pending, setSoundWithPermission continues with the storage check; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A background of -1 leaves the controls bar unchanged. The foreground color goes to
     * applyThemeColor, where -1 again means it is derived from the toolbar theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColor(color);
    }

    /**
     * Whether ads show is decided by the shared static adPolicy, using the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getString(R.string.Audio194630_activity_title);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, and onContextItemSelected decodes both. Group 6 (track info) is
     * added only when the item exists. With the field defaults, which this class never changes,
     * the ringtone, notification and alarm entries are off and share is on.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Item id -1 is passed to super. For groups 1 to 3, a missing write-settings grant leads
     * through requestWriteSettingsPermission; otherwise setSoundWithPermission runs the storage
     * check and sets the sound. Group 4 shares a text description and group 6 opens track info.
     * Groups 11 to 19 drive download, cache and playback actions for the row at itemId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int groupId = menuItem.getGroupId();
            switch(groupId) {
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;

                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;

                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;

                case 4:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, TitleFormatter.format(this, this.playingTrackIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    return true;

                case 6:
                    if (this.playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // gettingTrackInfo must be set before showDialog(3), because
                            // onPrepareDialog for id 3 reads it to start the lookup. When it is
                            // null, a TrackInfoErrorRunnable is posted instead.
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }

                    return true;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct from ones made earlier. Android treats PendingIntents that
                            // share a request code and whose intents differ only in extras as the
                            // same one, and with flags 0 the old extras would be kept.
                            int cacheRequestIndex = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent explicitIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
                            explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemId);
                            explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194630_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
                            }

                            Intent loadPlaylist = Audio194630_PlaylistManager.createLoadIntent(this, "Audio194630_playlist.json");
                            // The load intent is wrapped as a PendingIntent and passed inside the
                            // play intent under PLAYLIST_LOAD_INTENT, together with the manager's
                            // action prefix and the playlist id set above.
                            explicitIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this, cacheRequestIndex, explicitIntent, 0);
                            if (contentIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with an intent carrying the same
                            // URI, autoplay on, and the play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, contentIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", contentIntent);
                                this.startService(intent);
                            }

                            break;
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Same split as group 11, but as a plain download with autoplay off
                            // and no PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(itemId);
                    break;

                case 16:
                    // isPlayingPlaylist is checked first, which also guarantees that audioService
                    // and playlist are non-null before use. Pause and stop apply only to the row
                    // that is the service's current track.
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case 17:
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                // Rewinds a track to position 0. For the current row of the playing playlist, it
                // seeks the player and resets the cached progress; for other rows it resets cached
                // progress only when the cache service is bound. The list is redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            getEventName();
            this.getString(R.string.Audio194630_activity_title);
            return true;
        }
    }

    /**
     * The keys written here are the ones onCreate reads back. The dialog's scroll offset is taken
     * from the live scrollview only while the info dialog is showing; otherwise no offset is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set when the activity is kept across a configuration change, and is
        // cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The current list scroll position is saved before the playlist is rebuilt, so
            // refreshTrackList can restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio194630_activity_title);
                handled = true;
                break;

            // Repeat choices apply only when a playlist exists; otherwise handled stays false and
            // super receives the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text is chosen in this order. First, the service's now-playing text (ignored
            // when it is the no_track placeholder), plus the current item's URI when shareable.
            // Without a service track, the playlist's current item as described by describeTrack.
            // If the text is still empty, a title formatted from playingTrackIndex. Example:
            // now-playing "X" with shareable URI "u" gives the listening_to text for "X", a space,
            // then "u".
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleFormatter.format(this, this.playingTrackIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            // The mode is changed, but handled stays false, so super.onOptionsItemSelected also
            // receives these items.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out absent parts. It appends the URI after a
     * space when the item allows sharing it, and wraps the result in the listening_to string.
     * Example: title "Song", no artist, album "A", year "1999" takes the album branch: "Song (" →
     * "Song (A" → "Song (A, 1999" → "Song (A, 1999)". With no title, the URI alone is used.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (track.isUriShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    text = title;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * A named preference file shared by every instance, holding REPEAT_MODE and PLAYLIST_MODE. The
     * list scroll position lives separately in getPreferences(0), which is specific to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", 0);
    }

    /**
     * Preferences take priority and default to "OFF" when nothing is stored, so the playlist and
     * service fallbacks run only when the preference file cannot be opened. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModePref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shufflePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shufflePref);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return  shuffleMode;
    }

    /**
     * Sets the mode on the local playlist, shuffling it when switching on, then on the service's
     * playlist. The service's playlist is shuffled again only when there is no local playlist or
     * hasSameOrder reports an order different from the local one. The icon and the PLAYLIST_MODE
     * preference follow. Switching off only changes the mode field and does not reorder anything
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        Playlist localPlaylist;

        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        else {
            localPlaylist = null;
        }
        if(localPlaylist != null) {
            localPlaylist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleRequired;
                if(playlist != null) {
                    shuffleRequired = !localPlaylist.hasSameOrder(playlist);
                }
                else {
                    shuffleRequired = true;
                }
                if(shuffleRequired) {
                    localPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the adapter once, passing this activity as context and as both listeners, and
     * afterwards only swaps its playlist. It then scrolls to the saved listIndex and handles
     * auto-play when the playlist and the service both exist.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio194630));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only if the service is stopped, or is paused on a different
            // playlist (&& binds tighter than ||), so playback already running is not interrupted.
            // The request is consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no auto-play request pending, the method returns here and
                // autoPlayFirstTrack is left unchanged.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    // Keeps the service's current track selected when a newly loaded playlist replaces the old one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to this.playlist first, so matches() compares the
        // service's playlist with the new one. When they do not match and isSameAs fails, the
        // method returns without handing anything to the service. When isSameAs holds, the cursor
        // is carried over before the playback state is copied and the service receives the new
        // playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The carried-over index is the service's own, for example 2, if it still
                    // points at the service's current item. Otherwise the current item is searched
                    // for in the new playlist by identity, then by URI. A result of -1 leaves the
                    // new cursor untouched.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Resolves the cached name to a full path through the cache service. Returns false when the
     * service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null url that differs from the text last stored by TrackInfoCallback.onError.
     * onPrepareDialog uses this to choose between starting a new fetch for a live stream and
     * showing the info dialog without stream data.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Looks up the seek bar on every call, since onStop drops the cached reference. While the
     * service plays this playlist, the bar is enabled and its maximum and progress follow the
     * duration and position, with -1 shown as 0:00. While playing, progressRunnable is posted to
     * refresh once a second. Otherwise every control is reset to the no_track state and the list
     * is redrawn.
     */
    private void updatePlayerControls() {

        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar !=  null) {

            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // status text exists, or the status is the no_track placeholder. Other status
                    // text, such as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setTimeCurrent(currentText);
                    int duration = this.audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }

                    this.setTimeTotal(totalText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek the player, and only while this playlist is the one
                // playing. The time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio194630.this.audioService != null) {
                            if (Audio194630.this.isPlayingPlaylist()) {
                                Audio194630.this.audioService.seekTo(progress);
                            }

                            Audio194630.this.setTimeCurrent(TimeFormatter.format(progress));
                        }

                    }
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }
                    public final void onStopTrackingTouch(SeekBar bar) {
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
                this.stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * statusText holds a copy of the title. It is written to the bundle, replayed by onCreate, and
     * compared against no_track by the receivers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Binds the audio service once (bindRequested blocks repeats until onStop) and binds the cache
     * service when it is not bound, both with flag 1 (BIND_AUTO_CREATE). Receivers are registered
     * on LocalBroadcastManager, so only broadcasts from this process reach them. Each receiver is
     * created only when null, matching onStop, which unregisters and nulls it. The controls are
     * refreshed last, possibly before the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It unbinds and resets the flags so the next onStart binds again. It also unregisters
     * the receivers, drops the cached seek bar and title views, and clears the spinner.
     * audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio194630_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Id 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
     * Id 3 is the indeterminate progress shown during a fetch. Cancelling it cancels the task and
     * removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio194630.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio194630.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio194630.this.trackInfoTask != null) {
                            Audio194630.this.trackInfoTask.cancel(true);
                            Audio194630.this.trackInfoTask = null;
                            Audio194630.this.gettingTrackInfo = null;
                            Audio194630.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields; for dialog 3, starts the lookup for
     * gettingTrackInfo. It runs each time either dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional field has a heading, a divider and a text view. All three are shown
            // together when the value is non-empty, and hidden together (8, GONE) otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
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
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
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
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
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
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio194630.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // For live streams, a new HTML fetch runs only when hasNewHtml is true. Otherwise
                // the dialog opens at once with ShoutcastInfo.empty() and the item's own title and
                // description.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
                    // Assets are read through an AssetFileDescriptor whose path gets the playlist
                    // folder as a prefix. Example: uri "a.mp3" with folder "F" opens "F/a.mp3".
                    // Other items are fetched remotely by their URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio194630/playlist_662325_661033_194630";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoDefaultsRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the posted runnable closes the progress dialog and
                // shows an error toast.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Saves the list position and playback details each time the screen loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the current shuffle and repeat choices in their submenus, using the stored
     * preferences. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only for expandable playlists. A manager status of EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day max age, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio194630_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops references before super.onDestroy runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the playback state;
     * activity must be assigned before execute, since no constructor sets it. Pinned entries are
     * unpinned unless caching is on and the file exists; unpinned downloaded entries are pinned
     * under that same condition or reset to NONE. With a service present, queued items download
     * when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current
     * track gets its live state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio194630 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // isCurrent compares each row with the service's current item, or with
                    // AudioItem.empty() when the service plays another playlist.
                    AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked on each iteration, so cancel(true) from onStop stops
                    // the loop between items.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache status.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.updateStatus(url, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // The result is returned boxed because the task is raw-typed; onPostExecute casts it
            // back.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // Runs on the UI thread. A cancelled task, or a pass that changed nothing, leaves the
            // list alone.
            if (!this.isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     * onReceive only compares the action and changes no state.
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

    /**
     * Receives the manager's results. The updateService decision is made before this.playlist is
     * replaced, because it compares the service's playlist with the old local one. The new
     * playlist is pushed to the service when the service has no playlist or holds one isSameAs the
     * old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (Audio194630.this.audioService == null || Audio194630.this.audioService.getPlaylist() != null && !Audio194630.this.audioService.getPlaylist().isSameAs(Audio194630.this.playlist)) {
                    updateService = false;
                }

                // Modes are read from preferences before the loaded playlist is adopted, then
                // forced onto it, so the stored shuffle and repeat choice wins over whatever the
                // file carried.
                Playlist.RepeatMode repeatMode = Audio194630.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio194630.this.getShuffleMode();
                Playlist loadedPlaylist = Audio194630_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio194630.this.playlist = loadedPlaylist;
                    Audio194630.this.playlist.repeatMode = repeatMode;
                    Audio194630.this.playlist.shuffleMode = shuffleMode;
                    Audio194630.this.syncServicePlaylist(Audio194630.this.playlist);
                    Audio194630.this.refreshTrackList();
                    Audio194630.this.updateShuffleIcon(Audio194630.this.getShuffleMode());
                    Audio194630.this.updateRepeatIcon(Audio194630.this.getRepeatMode());
                    // A loaded playlist is saved straight back. The expanded branch below does not
                    // save here; the expand intent already carries SAVE_AFTER_EXPANDING.
                    Audio194630.this.savePlaylist();
                    if (updateService) {
                        Audio194630.this.audioService.setPlaylist(Audio194630.this.playlist);
                        Audio194630.this.audioService.startIndex = 0;
                    }

                    Audio194630.this.updatePlayerControls();
                    // If the service is paused on this playlist, the time label starts blinking
                    // again after the controls are rebuilt.
                    if (Audio194630.this.audioService != null && Audio194630.this.isPlayingPlaylist() && Audio194630.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio194630.this.startTimeBlink();
                    }
                }

            } else {
                if ("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to rebuilding the playlist from the resource
                    // arrays.
                    Audio194630.this.expandPlaylist();
                } else {
                    if ("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean updateService = true;
                        if (Audio194630.this.audioService == null || Audio194630.this.audioService.getPlaylist() != null && !Audio194630.this.audioService.getPlaylist().isSameAs(Audio194630.this.playlist)) {
                            updateService = false;
                        }

                        Playlist.RepeatMode repeatMode = Audio194630.this.getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = Audio194630.this.getShuffleMode();
                        Playlist expandedPlaylist = Audio194630_PlaylistManager.getCurrentPlaylist();
                        if (expandedPlaylist != null) {
                            Audio194630.this.playlist = expandedPlaylist;
                            Audio194630.this.playlist.repeatMode = repeatMode;
                            Audio194630.this.playlist.shuffleMode = shuffleMode;
                            Audio194630.this.syncServicePlaylist(Audio194630.this.playlist);
                            Audio194630.this.refreshTrackList();
                            Audio194630.this.updateShuffleIcon(Audio194630.this.getShuffleMode());
                            Audio194630.this.updateRepeatIcon(Audio194630.this.getRepeatMode());
                            if (updateService) {
                                Audio194630.this.audioService.setPlaylist(Audio194630.this.playlist);
                                Audio194630.this.audioService.startIndex = 0;
                            }
                        }

                        // The spinner is hidden even when the manager returned no playlist.
                        Audio194630.this.hideRefreshProgress();
                    } else if (!"com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("com.mivorio.dev661033.app662325.Audio194630.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws IllegalArgumentException for a status name that
                                // is not a PlaylistStatus constant. Only an expansion error clears
                                // the spinner; load and save errors end without any change.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                switch(status) {
                                    case ERROR_EXPANDING:
                                        Audio194630.this.hideRefreshProgress();
                                        return;
                                    case ERROR_LOADING:
                                    case ERROR_SAVING:
                                    default:
                                        return;
                                }
                            }
                        }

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
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * playback started from another screen does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio194630.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
                String newStateRaw = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time to 0:00. Stopped resets the
                // bar and buttons and blanks a real title. Playing rebuilds all controls, which
                // also restarts the once-a-second progress updates. Paused starts the time blink.
                // The list is redrawn after any state change.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateRaw);
                switch (newState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        if(seekBar == null) {
                            // seekBar may have been nulled in onStop, so it is looked up again
                            // here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeCurrent = TimeFormatter.format(position);
                    setTimeCurrent(timeCurrent);
                }
            }
            else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. A real title that arrives while the
                // service is stopped is blanked, unless the current status is null or already
                // no_track. Example: stopped service, status "Song A", new text "Song B" → the
                // title is set to "".
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes the filter but takes no action. Only ERROR shows its
                // message, and a null message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list without starting playback. Shuffle
     * toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getString(R.string.Audio194630_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }

        }
    }

    /**
     * The gate used throughout the class: true only when the service is bound and holds a playlist
     * isSameAs the local one. A null playlist on either side gives false.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private class ServiceListener implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef. updatePlayerControls
            // runs right away, so the seek bar and buttons reflect the service's state.
            Audio194630.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio194630.this.serviceBound = true;
            Audio194630.this.updatePlayerControls();
            if (Audio194630.this.audioService != null && Audio194630.this.isPlayingPlaylist() && Audio194630.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio194630.this.startTimeBlink();
            }

            if (Audio194630.this.playlist != null && Audio194630.this.audioService != null) {
                Playlist servicePlaylist = Audio194630.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this playlist, its instance replaces the
                    // local one and is given to the adapter, so activity, adapter and service
                    // share one object. An empty or missing service playlist is replaced by the
                    // local one instead.
                    if (Audio194630.this.playlist.isSameAs(servicePlaylist)) {
                        Audio194630.this.playlist = servicePlaylist;
                        Audio194630.this.audioService.startIndex = 0;
                        Audio194630.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio194630.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio194630.this.audioService.setPlaylist(Audio194630.this.playlist);
                    Audio194630.this.audioService.startIndex = 0;
                    Audio194630.this.audioService.setAutoPlay(false);
                }

                // A pending auto-play request is served here when the playlist was ready before
                // the connection. Both flags are cleared, so refreshTrackList will not repeat it.
                if (Audio194630.this.autoPlayTrack >= 0) {
                    Audio194630.this.playTrack(Audio194630.this.autoPlayTrack);
                    Audio194630.this.autoPlayTrack = -1;
                    Audio194630.this.autoPlayFirstTrack = false;
                } else if (Audio194630.this.autoPlayFirstTrack) {
                    Audio194630.this.playTrack(0);
                    Audio194630.this.autoPlayFirstTrack = false;
                }
            }

            Audio194630.this.updateShuffleIcon(Audio194630.this.getShuffleMode());
            Audio194630.this.updateRepeatIcon(Audio194630.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService still points at the old instance until
            // onDestroy.
            Audio194630.this.serviceBound = false;
        }
    }

    private class CacheServiceListener implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service reference and gives the service its current file and the
            // file to preload, before any menu action uses it.
            Audio194630.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio194630.this.cacheBound = true;
            Audio194630.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio194630.this.audioCacheService.preload("Audio194630_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the info loader; the cache service reference itself
            // remains set.
            Audio194630.this.cacheBound = false;
            Audio194630.this.trackInfoLoader = null;
        }
    }

    /**
     * This may be called from a fetch callback, so the dialog work is posted to the handler and
     * runs on the UI thread. The progress dialog is removed first. Stream metadata, when present,
     * adds the song title under the item title after a blank line, and fills the stream section
     * with status, listeners, peak, maximum and bitrate lines. ShoutcastInfo.empty(), compared by
     * identity, yields the title and description only.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio194630.this.removeDialog(3);

                    String shoutcastText;
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        Audio194630.this.trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title+br+br+info.getSongTitle(): item.title;

                        // A non-zero streamStatus is reported as online, zero as offline.
                        shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online:
                                R.string.metadata_status_offline)+br;
                        shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))+br;
                        shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))+br;
                        shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))+br;
                        shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Audio194630.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Audio194630.this.trackInfoShoutcast = shoutcastText;
                    Audio194630.this.trackInfoArtist = "";
                    Audio194630.this.trackInfoAlbum = "";
                    Audio194630.this.trackInfoYear = "";
                    Audio194630.this.trackInfoDescription = item.description;

                    Audio194630.this.trackInfoScrollY = 0;
                    Audio194630.this.showingTrackInfo = true;
                    Audio194630.this.showDialog(2);
                    Audio194630.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so one ad policy object is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper adPolicy = new MivorioActivity.ActivityHelper();
    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio194630.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Package-private, so the static helper classes below can write these fields through their
     * owner reference. They hold the info dialog's content and survive recreation through the
     * bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is in progress, and it is
     * saved in the bundle so onCreate can restore it.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value stored by the fetch callback on another thread is seen by
     * hasNewHtml. It is also saved in the bundle.
     */
    volatile String lastBad7Html;
    private boolean playlistExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallbacks trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int playingTrackIndex = -1;
    /**
     * -1 means no pending sound request. The pair is set together by the permission steps and
     * cleared together on every exit path.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors, used until applyThemeColor replaces them.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested is true from the bindService call until onStop, while serviceBound becomes
     * true only once the connection callback has run. onStart checks both so it does not bind
     * while a request is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so runnables posted to it run on the UI thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent; -1 when none was given or it has already been
     * consumed.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceListener();
    private ServiceConnection cacheConnection = new CacheServiceListener();
    // Toggles the current-time label on each tick so it blinks while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between VISIBLE and INVISIBLE (4). INVISIBLE keeps the
            // label's space, so neighbouring views do not shift. Nothing happens until the label
            // has been looked up.
            if (Audio194630.this.timeCurrentView != null) {
                if (Audio194630.this.blinkVisible) {
                    Audio194630.this.timeCurrentView.setVisibility(0);
                } else {
                    Audio194630.this.timeCurrentView.setVisibility(4);
                }
                Audio194630.this.blinkVisible = !Audio194630.this.blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service is playing, so pausing or
            // stopping ends the loop. A position of -1 is shown as 0:00.
            if (Audio194630.this.audioService != null) {
                if (Audio194630.this.seekBar != null) {
                    int position = Audio194630.this.audioService.getPosition();
                    if (position != -1) {
                        Audio194630.this.seekBar.setProgress(position);
                        Audio194630.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio194630.this.seekBar.setProgress(position);
                        Audio194630.this.setTimeCurrent("0:00");
                    }
                    if (Audio194630.this.audioService.isPlaying()) {
                        Audio194630.this.seekBar.postDelayed(Audio194630.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A static nested class holding an explicit owner reference instead of an implicit outer
     * instance. It forwards stream metadata to showTrackInfoDialog.
     */
    static final class TrackInfoCallback implements HtmlFetchTask.ResultCallback {
        final Audio194630 owner;
        final AudioItem item;

        TrackInfoCallback(final Audio194630 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final ShoutcastInfo info) {
            owner.showTrackInfoDialog(item, info);
        }

        @Override
        public final void onError(final String html, final int errorCode) {
            // Only error codes -3 and -1 record the returned text; other codes leave lastBad7Html
            // unchanged. The progress dialog is not closed here.
            if (errorCode == -3 || errorCode == -1) {
                // Keep the returned text for these error codes.
                owner.lastBad7Html = html;
            }
        }
    }

    /**
     * Receives track info for a file or asset. It removes the progress dialog, fills artist, album
     * and year (blank when info is null), clears the stream section, and opens dialog 2 scrolled
     * to the top.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio194630 owner;
        final AudioItem item;

        TrackInfoLoadedListener(final Audio194630 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            owner.removeDialog(3);
            owner.gettingTrackInfo = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.trackInfoTask = null;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened. It shows dialog 2 with only the item's title and
     * description.
     */
    static final class TrackInfoDefaultsRunnable implements Runnable {
        final Audio194630 owner;
        final AudioItem item;

        TrackInfoDefaultsRunnable(final Audio194630 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.gettingTrackInfo = null;
            // Unlike TrackInfoLoadedListener, the task is cleared before the fields are set.
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item. It closes the progress dialog and shows a
     * toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio194630 owner;

        TrackInfoErrorRunnable(final Audio194630 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
