/*
 * Shows an audio playlist with play, pause, skip, shuffle and repeat controls, kept in step with a
 * bound AudioService that plays and a bound AudioCacheService that tracks downloads. The playlist
 * is built from resource arrays in onCreate or loaded and expanded by Audio194574_PlaylistManager,
 * whose local broadcasts reach PlaylistManagerReceiver and are merged into the service's copy.
 * AudioServiceReceiver then drives the seek bar, times and title. Shuffle and repeat modes live in
 * shared preferences. Setting a ringtone passes write-settings and storage permission steps,
 * carried by pendingRequestType and pendingTrackIndex, before SetRingtoneService starts.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item and context menu
 * listener; most fields below are shared between lifecycle methods, the broadcast receivers and
 * the two service connections, so their null checks matter.
 */
public class Audio194574
extends MivorioActivity
implements View.OnClickListener,
       PlaylistAdapter.ContextMenuListener,
       PlaylistAdapter.ItemClickListener {
  /**
   * Request codes for the storage permission; each equals the context menu group that starts it
   * (1, 2, 3) and is also the code handed to requestPermissions, so onRequestPermissionsResult can
   * tell which sound type to set.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_ALARM_PERMISSION = 3;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and re-checks
   * the permission rather than trusting the result code.
   */
  private static final int REQUEST_MODIFY_SETTINGS = 50;
  private static boolean firstLaunch = true;
  private LocalBroadcastManager localBroadcastManager;
  private boolean playlistExpandable;
  private boolean refreshPending;
  /**
   * Shared across every instance of the activity; shouldShowAds asks it whether ads are on.
   */
  private static MivorioActivity.ActivityHelper adGate
      = new MivorioActivity.ActivityHelper();
  /**
   * Track to start automatically, taken from the "AutoPlayTrack" extra; -1 means none, and
   * refreshTrackList or onServiceConnected consumes it once and resets it to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Display rotation recorded in onCreate; stays -1 when no default display is returned.
   */
  private int rotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private CacheCallbacks cacheListener;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text put into the title view, even when the view was missing; saved in the instance state
   * and compared with the no_track string to decide whether a new title may replace it.
   */
  private String statusText;
  private int controlsBackgroundColor;
  private MenuItem refreshMenuItem;
  /**
   * Sound request type and track index carried across the rationale dialog, the settings screen
   * and the permission prompt; -1 means nothing pending, and every outcome resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Feature switches for the context menu entries; the ringtone entry also needs phone service,
   * and onContextItemSelected checks the same flags again.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  /**
   * Colour for active controls; applyThemeColors replaces this default with the toolbar theme's
   * text colour or a colour given by the caller.
   */
  private int accentColor = 0xdfffffff;

  /**
   * Checks in turn that external storage is mounted, that there is a playlist, that the index is
   * valid, that the track is not a live stream and, for the ringtone type, that the device has
   * phone service; any failed check shows a long toast and stops, otherwise SetRingtoneService
   * gets the item, its folder and the type.
   */
  private void setRingtoneFromTrack(
	  int index,
	  int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				// An invalid index leaves item null, which lands in the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// It's a streaming file. Warn.
						String what = ringtoneTypeLabel(soundType);
						String text
								= getString(R.string.unable_to_set_live_stream, what);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}

					// 1 is the value of RingtoneManager.TYPE_RINGTONE, so only the ringtone needs
					// a phone; notification and alarm sounds go ahead on a device with no phone
					// radio.
					if (!hasPhoneService() && soundType == 1) {
						// Warn about setting ringtone without phone service.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The work runs in a service; it reports back with the RINGTONE_SET or ERROR
					// actions that SetRingtoneReceiver listens for.
					Intent intent
							= new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				} else {
					// Could not get the selected item.
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist to get an item from.
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage available.
			String what = ringtoneTypeLabel(soundType);
			String text
					= getString(R.string.unable_to_set_no_external_storage, what);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart for the two SetRingtoneService actions
	 * and removed in onStop, so it only receives while the activity is started.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
		}
	}

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, then updates the
   * icon, stores the mode and shows the message; the service's list is shuffled only when it does
   * not already match the activity's order, so a list shared with the activity is not shuffled a
   * second time.
   */
  private void applyShuffleMode(
      Playlist.ShuffleMode mode,
      String message) {
    if (playlist != null) {
      // With no activity playlist the mode still reaches the service, the icon and the
      // preferences.
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPlayerPrefs();

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();

      if (ed != null) {
        // Stored as the enum name because getSavedShuffleMode reads it back with valueOf; commit
        // writes synchronously, so the next read sees it.
        ed.putString(PREF_PLAYLIST_MODE, mode.name());
        ed.commit();
      }
    }

    // Menu paths pass null, so only the button toggles show a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL and any other mode reset the plain shuffle drawable and use the dimmer tintColor;
   * SHUFFLE keeps the current drawable and uses accentColor, so an active mode stands out.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator
        = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      int color;

      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;

        case SHUFFLE:
          color = accentColor;
          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
      }

      // SRC_IN paints the chosen colour over the icon's opaque pixels, keeping its shape.
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor and
   * ALL_TRACKS the plain icon in accentColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator
        = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      int color;

      switch (mode) {
        case OFF:
          color = tintColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;

        case ONE_TRACK:
          color = accentColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;

        case ALL_TRACKS:
          color = accentColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(colorPrimary);
          break;

        default:
          color = tintColor;
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      }

      // This filter, with the colour picked by the switch, is the one left on the view.
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service first so playback follows at once, then on the activity's
   * playlist, the icon and the preferences; a null or empty message skips the toast, as used by
   * the menu items.
   */
  private void applyRepeatMode(
      Playlist.RepeatMode mode,
      String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPlayerPrefs();

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();

      if (ed != null) {
        // Stored as the enum name for getSavedRepeatMode's valueOf.
        ed.putString(PREF_REPEAT_MODE, mode.name());
        ed.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back or a touch outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Called when the write-settings screen returns; the result code is ignored and
   * canWriteSystemSettings decides, continuing to the storage step only when a request is still
   * pending and clearing it otherwise. super always runs.
   */
  @Override
  protected void onActivityResult(
      int request,
      int result,
      Intent data) {
    if (request == REQUEST_MODIFY_SETTINGS) {
      if (canWriteSystemSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(
              pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(request, result, data);
  }

  /**
   * Colour for shuffle and repeat indicators when their mode is off; applyThemeColors derives it
   * from accentColor.
   */
  private int tintColor = 0xdfffffff;
  /**
   * Inflated in onCreateDialog for the track info dialog, filled by onPrepareDialog and read by
   * onSaveInstanceState for the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, saved across recreation and applied after layout in
   * onPrepareDialog; reset to 0 for each new track.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog's sections; a null or empty value hides that section, and all of them
   * are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private boolean shareVisible = true;

  /**
   * True while the info dialog is meant to be up; OK or cancel clears it, it gates filling and
   * scroll saving, and on recreation it makes onCreate load the playlist with age 0.
   */
  boolean showingTrackInfo;
  /**
   * Track whose info is being fetched; saved as a parcelable so a recreated activity knows a fetch
   * was under way.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * URL of the last stream whose metadata fetch failed or returned nothing; volatile, so a write
   * made on any thread is seen by reads on others.
   */
  volatile String lastBadHtml;

  /**
   * With real stream metadata, the song title goes under the item title after a blank line and the
   * status, listener, peak, maximum and bitrate lines are joined into the stream text; otherwise
   * only the item title is used. Artist, album and year are always blanked and the description
   * comes from the item.
   */
  private void fillTrackInfo(
      AudioItem item,
      ShoutcastInfo si) {
    String shoutcast;

    // Compared by reference with the shared empty instance, so only that exact object counts as no
    // metadata.
    if (si != null && si != ShoutcastInfo.empty()) {
      String line = System.getProperty("line.separator");

      if (si.getSongTitle().length() > 0) {
        // Example: item title "Radio" and song "Tune" give "Radio", two line breaks, then "Tune".
        trackInfoTitle = item.title + line + line + si.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      shoutcast
        = getString((si.streamStatus != 0) ? R.string.metadata_status_online
                                     : R.string.metadata_status_offline)

        + line
        + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners)

        + line
        + getString(R.string.metadata_peak_listeners, si.peakListeners)

        + line
        + getString(R.string.metadata_max_listeners, si.maxListeners)

        + line
        + getString(R.string.metadata_bitrate, si.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the loader and pending item straight away, then posts the dialog work to the handler so
   * it runs on the UI thread: drop the progress dialog, fill the fields, reset scroll, mark
   * showing and show the info dialog.
   */
  private void showTrackInfoDialog(
      final AudioItem trackItem,
      final ShoutcastInfo si) {
    trackInfoLoader = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          fillTrackInfo(trackItem, si);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isDifferentFromLastHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * True only for a non-null URL that differs from lastBadHtml; with lastBadHtml null any non-null
   * URL counts as different, so a stream that already failed is not fetched again.
   */
  private boolean isDifferentFromLastHtml(String html) {
    boolean different = false;

    if (html != null && !html.equals(lastBadHtml)) {
      different = true;
    }

    return different;
  }

  /**
   * Records the pending request, then either asks for the storage permission, after a rationale
   * dialog when the platform suggests one, or, if granted already, sets the sound at once and
   * clears the pending state; the request type is used as the permission request code.
   */
  private void ensureStoragePermission(
      int requestType,
      int index) {
    pendingRequestType = requestType;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored pending type as the request code so
                    // onRequestPermissionsResult maps it back to a sound type.
                    ActivityCompat.requestPermissions(
                        Audio194574.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestType);

                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(
                  DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }
    } else {
      // Permission has already been granted
      // Do the thing that requires the permission.
      int type = -1;

      // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
      // to TYPE_ALARM; TYPE_ALARM is 4, so the code cannot be passed through as the type. An
      // unknown code does nothing.
      switch (requestType) {
        case REQUEST_RINGTONE_PERMISSION:
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromTrack(index, type);
          break;

        case REQUEST_NOTIFICATION_PERMISSION:
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromTrack(index, type);
          break;

        case REQUEST_ALARM_PERMISSION:
          type = RingtoneManager.TYPE_ALARM;
          setRingtoneFromTrack(index, type);
          break;
      }

      // Cleared after the call so a later settings result does not set the sound a second time.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the pending request and asks the user before opening the system screen that lets this
   * package write settings; the answer comes back through onActivityResult with
   * REQUEST_MODIFY_SETTINGS, and declining or cancelling clears the pending state.
   */
  private void requestWriteSettingsPermission(
      int requestType,
      int index) {
    pendingRequestType = requestType;
    pendingTrackIndex = index;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(
            DialogInterface dialog,
            int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = null;

              intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
              startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(
            DialogInterface dialog) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Only the first result is checked because one permission is asked for; an empty array, as when
   * the prompt is interrupted, counts as denied. The pending index recorded before the prompt
   * picks the track, and the pending state is cleared for every request code, including those
   * passed to super.
   */
  @Override
  public void onRequestPermissionsResult(
      int request,
      String permissions[],
      int[] results) {
    int type = -1;

    switch (request) {
      case REQUEST_RINGTONE_PERMISSION:
        if (results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_RINGTONE;
          setRingtoneFromTrack(pendingTrackIndex, type);
        }

        break;

      case REQUEST_NOTIFICATION_PERMISSION:
        if (results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_NOTIFICATION;
          setRingtoneFromTrack(pendingTrackIndex, type);
        }

        break;

      case REQUEST_ALARM_PERMISSION:
        if (results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED) {
          type = RingtoneManager.TYPE_ALARM;
          setRingtoneFromTrack(pendingTrackIndex, type);
        }

        break;

      default:
        super.onRequestPermissionsResult(request, permissions, results);
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Lifecycle method called when activity instance first created. Make the
   * content view visible and perform any other initial startup work.
   *
   * @param savedInstanceState State information from previous execution.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and list, restores saved state, reads the launch intent, then gets a
    // playlist and finally sets volume keys, banner, rotation and colours.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio194574_activity_title);

    // Insert the player controls in the place indicated.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      // With NO_ID the inflated view keeps the id its own layout gives it instead of taking a new
      // one.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();

      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Extract the play and pause buttons.
    if (playButton == null) {
      // Looked up only when not cached; every button is null-checked since a layout may lack it.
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

    ImageButton prevButton
        = (ImageButton)findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton
        = (ImageButton)findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator
        = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator
        = (ImageButton)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // Get a reference to the recycler view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Set up the recycler view.
    recyclerView.setHasFixedSize(true);
    // Attach the layout manager to the recycler view.
    layoutManager = new LinearLayoutManager(this);
    // setHasFixedSize above tells the RecyclerView that adapter changes do not alter its own size,
    // saving a relayout on each notify.
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoTaskValid = false;

    // Keys must match onSaveInstanceState; trackInfoTaskValid records that a metadata fetch was
    // interrupted by recreation.
    if (savedInstanceState != null) {
      // Restore the instance's previous state.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTaskValid = (pendingTrackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        // Puts the last title back before the service reconnects.
        setTrackTitle(statusText);
      }

      // Is the refresh button indeterminately working?
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      // Does the activity allow refresh?
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      // Will the activity download new playlists?
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // Skipped while the manager is already loading or expanding, since it will broadcast; an
    // expandable playlist is loaded from the saved file, otherwise a fixed playlist is built from
    // four resource arrays and shown at once.
    if (!Audio194574_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable
          = Playlist.isExpandable(this,
            R.array.Audio194574_track_types,
            R.array.Audio194574_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Load regardless of age if track info is to be shown.
        long age = (showingTrackInfo || trackInfoTaskValid) ? 0 : PLAYLIST_AGE_IN_MILLISECS;
        requestPlaylistLoad(age);
      } else {
        Playlist.PlaylistExpander expander
            = new Playlist.PlaylistExpander(this);
        // Folder of the track files inside the assets; onPrepareDialog prefixes asset paths with
        // the playlist's folder.
        expander.folder
            = "Audio194574/playlist_662325_661033_194574";
        expander
            = expander.fromResources(this,
                R.array.Audio194574_track_files,
                R.array.Audio194574_track_titles,
                R.array.Audio194574_track_descriptions,
                R.array.Audio194574_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Saved modes are applied before build so the playlist starts in the user's last shuffle
        // and repeat mode.
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        // The class name is the playlist id that createCachingIntent later puts into the play
        // intent.
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshTrackList();
      }
    } else {
      // Playlist is being loaded or expanded in the service.
      // It will broadcast when it's ready.

      if (savedInstanceState == null) {
        // Restored state already holds these flags, so they are recomputed only on a fresh start.
        playlistExpandable
            = Playlist.isExpandable(this,
                R.array.Audio194574_track_types,
                R.array.Audio194574_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The spinner is shown for expanding only, not for a plain load.
      if (Audio194574_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Let the volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, contentAdLayout);

    // Remember the current display rotation.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Lifecycle method which tells the activity to inflate its options menu.
   *
   * @param menu The menu which is to be inflated.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is pinned as an action when shareVisible is set and removed otherwise; refresh stays
    // only when needRefreshAction is set, and its item is kept for the spinner.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem shareItem
          = menu.findItem(R.id.share);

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

      // Runs a spinner requested before the menu existed; startRefreshAnimation then clears
      // progressActive.
      if (progressActive) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to the base class's createOptionsMenu and returns its result.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Fills the context menu of a track list item.
   *
   * @param menu The menu which is to be filled.
   * @param position Position of the item in the track list.
   */
  @Override
  public final void onCreateItemMenu(ContextMenu menu,
                               int position) {
    // Each entry's item id is the track position and its group id picks the action in
    // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; an invalid
    // position adds nothing.
    if (playlist != null) {
      if (playlist.isValidIndex(position)){
        AudioItem item = playlist.getItem(position);

        // A null item at a valid index gets only the generic header and no info entry, though the
        // sound and share entries are still added.
        if (item != null) {
          menu.setHeaderTitle(item.title);
          int groupId = 6;
          int menuId = position;
          int order = 0;
          int title = R.string.audio_context_menu_track_info;
          menu.add(groupId, menuId, order, title);
        } else {
          // No track selected.
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service.
        if (ringtoneEnabled && hasPhoneService()) {
          menu.add(1, position, 0,
              R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
          menu.add(2, position, 0,
              R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(3, position, 0,
              R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, position, 0,
              R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * The info id breaks out of the switch to build the alert dialog below; the progress id returns
   * its own dialog and other ids go to super. Managed dialogs are created once and reused, so
   * onPrepareDialog refreshes them on each show, and removeDialog drops the cached one.
   */
  @Override
  protected Dialog onCreateDialog(
      int code) {
    switch (code) {
      case TRACK_INFO_DIALOG_ID:
        break;

      case TRACK_INFO_PROGRESS_DIALOG_ID:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and clears the pending item so a
        // recreated activity does not resume it; removeDialog discards the instance.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(
              DialogInterface dialog) {
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackInfoItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
          }
        });

        return progressDialog;
      }

      default:
        return super.onCreateDialog(code);
    }

    // Inflated with no parent since the alert dialog hosts it; kept in a field for onPrepareDialog
    // and the scroll save.
    trackInfoView
        = LayoutInflater.from(this)
          .inflate(R.layout.audio_track_info, null);
    return new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which) {
            // OK and cancel both clear the flag, so onSaveInstanceState records the dialog as
            // closed and it is not reopened.
            Audio194574.this.showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(
              DialogInterface dialog) {
            Audio194574.this.showingTrackInfo = false;
          }
        })
        .create();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync task,
   * unbinds both services, unregisters the three receivers and drops cached views; onStart undoes
   * each step.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio194574_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      // serviceBinding is reset too, or onStart would skip binding on the next start.
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // Cached views are dropped so the next start looks them up in the current layout.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels any metadata fetch so its callback does not post to a finished activity, and stops the
   * blink timer so its runnable stops toggling the time view.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Only an expandable playlist is refreshed: EXPANDED re-expands from resources, SAVED reloads
   * the file within the one-day age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      // Depending on the state of the playlist manager, either expand
      // the playlist again or reload the saved one.
      PlaylistStatus status = Audio194574_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylistFromService();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(PLAYLIST_AGE_IN_MILLISECS);
      }
    }
  }

  /**
   * Saves list position and playback state each time the activity leaves the foreground;
   * retainedInstance is cleared here and set again by onRetainCustomNonConfigurationInstance when
   * a configuration change follows.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainedInstance = false;
  }

  /**
   * For the info dialog, fills the sections from the stored fields; for the progress dialog,
   * starts the fetch that will later show the info dialog.
   */
  @Override
  protected void onPrepareDialog(
      int code,
      Dialog dialog) {
    super.onPrepareDialog(code, dialog);

    switch (code) {
      case TRACK_INFO_DIALOG_ID:
      {
        // Without the flag or the inflated view the dialog keeps what it showed before.
        if (showingTrackInfo && trackInfoView != null) {
          TextView label
              = (TextView)trackInfoView.findViewById(R.id.title_text);

          if (label != null) {
            // An empty title falls back to the track_has_no_title string, so the title row is
            // never hidden.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              label.setText(trackInfoTitle);
            } else {
              label.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading
              = trackInfoView.findViewById(R.id.artist_heading);
          View line
              = trackInfoView.findViewById(R.id.artist_line);
          label
              = (TextView)trackInfoView.findViewById(R.id.artist_text);

          // Each section's heading, divider and text are shown or hidden together, so an empty
          // field leaves no stray heading.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoArtist);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          label = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoAlbum);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          label = (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoYear);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoShoutcast);
              label.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          label = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (label != null) {
              label.setText(trackInfoDescription);
              label.setVisibility(View.VISIBLE);
              final ScrollView scrollView
                  = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // Posted so the scroll happens after layout, when the content height is known; a
                // saved 240 returns the view to y 240. Only the description branch restores it.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (label != null) {
              label.setVisibility(View.GONE);
            }
          }
        }

        break;
      }

      case TRACK_INFO_PROGRESS_DIALOG_ID:
      {
        // Final copy for the callbacks below, which may run after the field has been cleared.
        final AudioItem trackItem = pendingTrackInfoItem;

        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            // A stream whose URL failed before goes straight to the dialog with empty metadata
            // instead of being fetched again.
            if (isDifferentFromLastHtml(trackItem.uri)) {
              pendingTrackInfoItem = trackItem;
              HtmlFetchTask shoutcastTask
                  = new HtmlFetchTask(
                      new HtmlFetchTask.ResultCallback() {
                @Override
                public void onError(String url, int code) {
                  // Only codes -1 and -3 mark the URL as bad; other error codes leave lastBadHtml
                  // as it was.
                  if (code == -1 || code == -3) {
                    lastBadHtml = url;
                  }
                }

                @Override
                public void onResult(ShoutcastInfo si) {
                  // A null result marks the stream too; the dialog still opens and fillTrackInfo
                  // treats null as no metadata.
                  if (si == null) {
                    // Remember the stream that yielded no metadata.
                    lastBadHtml = trackItem.uri;
                  }

                  showTrackInfoDialog(trackItem, si);
                }
              });
              // Kept in trackInfoLoader so cancelling the progress dialog or destroying the
              // activity can cancel it.
              trackInfoLoader = shoutcastTask;
              shoutcastTask.execute(new String[] { trackItem.uri });
              return;
            }

            // The shared empty instance makes fillTrackInfo show only the item's title and
            // description.
            showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
            return;
          }

          pendingTrackInfoItem = trackItem;
          // The listener clears the loader and pending item, then on the UI thread replaces the
          // progress dialog with the info dialog, using the tag title when present and the item
          // title otherwise; stream text is blanked.
          TrackInfoListener listener
              = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              final String title = info.title, album = info.album, artist = info.artist, year = info.year;
              trackInfoLoader = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    trackInfoTitle
                        = (title != null && title.length() > 0) ? title : trackItem.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                  }
                });
              }
            }
          };

          // Asset paths are joined as folder, a slash, then the item URI, so folder "F" and URI
          // "a.mp3" give "F/a.mp3"; with no playlist the fixed asset folder is used.
          if (trackItem.isAsset()) {
            // The URI points to an asset.
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoLoader = task;

            try {
              String path = trackItem.uri;
              String folder = playlist != null ? playlist.folder : "Audio194574/playlist_662325_661033_194574";

              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }

              // openFd throws IOException when the asset is absent or cannot be opened by
              // descriptor; the catch then shows the dialog with just the item's title and
              // description.
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[] { afd });
              return;
            } catch (IOException ex) {
              ex.printStackTrace();
              trackInfoLoader = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(trackItem, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                  }
                });
              }

              return;
            }
          }

          // Neither a stream nor an asset: its tags are read from the URI.
          RemoteInfoTask task = new RemoteInfoTask(listener);
          trackInfoLoader = task;
          task.execute(new String[] { trackItem.uri });
        } else {
          // Nothing to fetch, as when recreated without a saved item: just dismiss the progress
          // dialog.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
              }
            });
          }
        }

        break;
      }

      default:
        // Nothing to do.
    }
  }

  /**
   * Keys mirror those read in onCreate; the scroll offset is written only while the info dialog
   * shows, so otherwise onCreate restores the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView
          = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears it
    // again.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Lifecycle method called when the activity is starting. Register
   * for the audio service's broadcast messages and bind to the service.
   */
  @Override
  protected void onStart() {
    // Binds the audio and cache services when not already bound, registers the three local
    // receivers if onStop removed them, and resets the playback display until the service
    // connects.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding blocks a second bind while the first connection is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // Bind this activity to the audio service.
      Intent intent
          = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null,
              this, AudioService.class);
      intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; the reference arrives in
      // audioConnection.onServiceConnected.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter
          = new IntentFilter(
          "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter
          = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter
          = new IntentFilter("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            filter);
      }
    }

    // Until the service connects this shows the stopped, no-track state.
    refreshPlaybackUi();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A controlsColor of -1 leaves the controls background alone; textColor goes on to
   * applyThemeColors, where -1 means derive from the theme.
   */
  @Override
  protected final void applyToolbarColors(
      int controlsColor,
      int textColor) {
    if (controlsColor != -1) {
      controlsBackgroundColor = controlsColor;
      LinearLayout controls
          = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * accentColor becomes the given text colour, or the toolbar theme's text colour when -1 is
   * passed and the theme attribute is set; tintColor is then the theme's secondary text colour for
   * that accent, or the accent itself without a toolbar theme.
   */
  private void applyThemeColors(
      int textColor) {
    if (textColor == -1) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeId != 0) {
        Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
        accentColor = ThemeUtils.getTextColor(toolbarContext);
      }
    } else {
      accentColor = textColor;
    }

    tintColor = accentColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarThemeId != 0) {
      Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
      tintColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);

    if (play != null) {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);

    if (pause != null) {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);

    if (trackTitleText != null) {
      trackTitleText.setTextColor(accentColor);
    }

    TextView currentTimeText = (TextView) findViewById(R.id.time_current);

    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);

    if (prev != null) {
      prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);

    if (next != null) {
      next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      // Indicators get the dim colour here; updateShuffleIcon and updateRepeatIcon switch an
      // active mode to the accent.
      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);

    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColor);
    }
  }

  /**
   * Key for player state saved memory.
   */
  private final String PREF_PLAYER_STATE_KEY = "playerState";

  /**
   * Key for current list index saved memory.
   */
  private final String PREF_LIST_INDEX_KEY = "listIndex";

  /**
   * Key for current track saved memory.
   */
  private final String PREF_CURRENT_TRACK_KEY = "currentTrack";

  /**
   * Key for shuffle mode saved memory.
   */
  private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Key for repeat mode saved memory.
   */
  private final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Metadata task in flight for the info dialog, or null when none.
   */
  TrackInfoTask trackInfoLoader;

  /**
   * Ids for the managed dialogs used with showDialog, removeDialog and onPrepareDialog.
   */
  private final int TRACK_INFO_DIALOG_ID = 2;
  private final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Passed to TitleFormatter when building fallback share text.
   */
  int currentTrackIndex = -1;
  /**
   * Flipped by each blink tick to alternate the current-time view's visibility.
   */
  private boolean titleVisible = false;

  /**
   * Pending request, if any, for adapter data update.
   */
  private CacheSyncTask pendingTask;

  // control playback position with a slider.
  private SeekBar seekBar;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set when a bind is requested and cleared only in onStop, so onStart does not bind twice.
   */
  private boolean serviceBinding = false;

  /**
   * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the
   * activity's own and are merged into the service, a playlist that could not be loaded is rebuilt
   * by expanding, and an expanding error stops the spinner.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced, since it compares the service's list with
        // the old one; true when the service has none or holds ours.
        boolean syncPlaylists = (
            audioService != null &&
                (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist
            = Audio194574_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Aligns the current track with what the service plays and hands the list over, unless
          // the service plays another playlist.
          mergePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();
          // The loaded playlist is written back so the saved file matches the modes just applied.
          savePlaylistFile();

          if (syncPlaylists) {
            // Update the playlist in the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            blinkCurrentTime();
          }
        }
      } else if ("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt by expanding from the resource arrays.
        expandPlaylistFromService();
      } else if ("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncPlaylists = (
            audioService != null &&
                (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist
            = Audio194574_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();

          // No save here: the expand request asked the manager to save after expanding.
          if (syncPlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");

        if (name != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(name);

          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates the controls from the audio service's broadcasts; everything is ignored while the
   * service plays another playlist.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
      final String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
        int statePlayerType = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

        // valueOf throws for a null or unknown state name.
        switch (AudioService.PlaybackState.valueOf(name)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayControls(true);
            startTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          // Clears the title unless it already shows the no-track text.
          case Stopped:
            resetSeekBar();
            updatePlayControls(false);
            startTitleBlink();

            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(EMPTY_STRING);
            }

            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayControls(true);
            startTitleBlink();
            break;

          case Paused:
            updatePlayControls(false);
            blinkCurrentTime();
            break;

          default:
            break;
        }

        // Playback state is shown per row, so every row is redrawn after a state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position
              = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          setCurrentTimeText(timeText);
        }
      } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String string
            = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no-track placeholder; non-empty text is blanked while stopped
        // unless the placeholder is showing.
        if (string == null || string.length() == 0) {
          string = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            string = EMPTY_STRING;
          }
        }

        setTrackTitle(string);
      } else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Whether the audio service is bound.
   */
  private boolean serviceBound = false;

  /**
   * Toast reused for short messages.
   */
  private Toast toast = null;

  /**
   * Defines callbacks for service binding, passed to bindService().
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Called when the connection with the service is established.
    @Override
    public void onServiceConnected(
        ComponentName className,
        IBinder baseBinder) {
      // audioService is null-checked below before use.
      ServiceBinder binder = (ServiceBinder) baseBinder;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        blinkCurrentTime();
      }

      // A non-empty service playlist that is the same as ours is adopted, so the list and the
      // service share one object; an empty or missing one is replaced by ours; a different
      // playlist is left playing.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // Adopt the service's playlist.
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

        // Starts a pending auto-play here when refreshTrackList ran before the service was bound.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      updateModeIcons();
    }

    // Called when the connection with the service disconnects unexpectedly.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private AudioService audioService;

  /**
   * Service that manages caching for this activity.
   */
  private AudioCacheService audioCacheService;

  /**
   * Whether the cache service is bound.
   */
  private boolean cacheBound;

  /**
   * Defines callbacks for cache service binding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Called when the connection with the service is established.
    @Override
    public void onServiceConnected(
        ComponentName className,
        IBinder baseBinder) {
      // Get the cache service object.
      ServiceBinder binder = (ServiceBinder) baseBinder;
      // Tells the cache service which file to use and which to load ahead.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio194574_cache.dat");
    }

    // Called when the connection with the service disconnects unexpectedly.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Drops the cache listener with the lost connection.
      cacheListener = null;
    }
  };

  /**
   * progressActive asks for the refresh spinner before its menu item exists; needRefreshAction
   * keeps the refresh item in the menu; both are saved across recreation.
   */
  private boolean progressActive;
  private boolean needRefreshAction;
  private boolean retainedInstance;

  /**
   * Toggles the visibility of the current time display.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick shows or hides the current time and flips the flag, so starting from false the
      // first tick hides it and the next shows it.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Update the role of the play and pause buttons. If the supplied state
   * is running and the current playlist is playing, the role is pause.
   * Otherwise the role is play.
   *
   * @param runningState Whether playback is running.
   */
  private void updatePlayControls(boolean runningState) {
    // Exactly one of play and pause is shown; pause only while running and the service holds this
    // playlist.
    boolean isPlaying = (runningState && isCurrentPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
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
   * Make the given text be the status display and store it in statusText.
   *
   * @param text
   */
  private void setTrackTitle(String text) {
    // Stored before the view lookup so the saved state keeps the text even when the view is
    // missing.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    // Looked up once and cached; onStop does not clear this one.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Polls the service position and reposts itself every second through the seek bar while the
   * service plays, stopping when playback stops or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int progress = audioService.getPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.format(progress));
        } else {
          // -1 means no position; a SeekBar clamps it to its minimum, so the bar sits at the start
          // and the label reads 0:00.
          seekBar.setProgress(progress);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Created with the activity on the main thread, so posted runnables update views on the UI
   * thread.
   */
  private final Handler handler = new Handler();

  @Override
  public final void onItemClick(int position) {
    // A negative position, such as a row no longer in the adapter, is ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    eventName();
    getString(R.string.Audio194574_activity_title);
  }

  @Override
  public final String[] getActivityClasses() {
    // Activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio194574_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    // Asks the shared helper with the key "none".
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

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        // Start playback.
        if (audioService != null) {
          // Replaces whatever playlist the service held, so play starts this list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent
              = new Intent(audioService.getPlayAction(),
                  null, this,
                  audioService.getClass());
          int position = 0;

          if (playlist != null) {
            position = playlist.getCurrentIndex();
          }

          intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
          intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getString(R.string.Audio194574_activity_title);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause playback.
          Intent intent
              = new Intent(audioService.getPauseAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          // Stop playback.
          Intent intent
              = new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // isCurrentPlaylistPlaying is true only with a bound service, so audioService is non-null
        // on this branch.
        if (isCurrentPlaylistPlaying()) {
          Intent intent
              = new Intent(audioService.getPrevAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter
                = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent
              = new Intent(audioService.getNextAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter
                = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the saved mode, not the playlist field, so it works with no playlist
        // loaded.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Position and state are saved before the list is rebuilt by expanding.
        savePlaybackState();
        expandPlaylistFromService();
        eventName();
        getString(R.string.Audio194574_activity_title);
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;

      // With a track loaded in the service, shares the now-playing text plus a shareable URI;
      // otherwise describes the playlist's current item; if both give nothing, falls back to a
      // formatted title for currentTrackIndex.
      case R.id.share: {
        String subject = "";

        if (audioService != null && audioService.hasTrack()) {
          String status = audioService.getNowPlayingText();
          if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
            subject = getString(R.string.listening_to, status);
          }
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.isUriShareable()) {
            if (subject.length() > 0) {
              subject = subject + " ";
            }

            subject = subject + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          subject = describeTrack(playlist.getCurrentItem());
        }

        if (subject.length() == 0) {
          subject = getString(R.string.listening_to, TitleFormatter.format(this, currentTrackIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent
              = new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      default:
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  /**
   * Builds title plus a bracket of album, artist and year joined by commas, then a shareable URI;
   * with no title the URI alone is used, and the result is wrapped in the listening_to string.
   * Example: title "T", album "A", year "1999" give "T (A, 1999)"; artist "B" alone gives "T (B)".
   */
  private String describeTrack(AudioItem item) {
    String description = "";

    if (item != null) {
      String subject = "";
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist) {
              title += ", " + artist;
            }

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        subject = title;

        if (item.isUriShareable()) {
          subject += " " + item.uri;
        }
      } else {
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          subject = item.uri;
        }
      }

      description = subject;
    }

    return getString(R.string.listening_to, description);
  }

  private static String eventName() {
    // Yields "audio_event", the lower-cased activity type with a suffix.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item
        = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu sub = item.getSubMenu();

      if (sub != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        MenuItem subItem
            = sub.findItem(
            mode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu sub = item.getSubMenu();

      if (sub != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int menuItemId = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem subItem = sub.findItem(menuItemId);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Used to blank the title view while leaving a placeholder in place.
   */
  private static final String EMPTY_STRING = "";

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackPosition = item.getItemId();

    if (trackPosition == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        // Without write-settings access the settings screen comes first; onActivityResult then
        // continues with the storage step.
        if (ringtoneEnabled) {
          if (canWriteSystemSettings()) {
            ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, trackPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackPosition);
          }

          return true;
        }

        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSystemSettings()) {
            ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackPosition);
          }

          return true;
        }

        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSystemSettings()) {
            ensureStoragePermission(REQUEST_ALARM_PERMISSION, trackPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackPosition);
          }

          return true;
        }

        break;

      case 4:
        if (shareEnabled) {
          Intent intent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackPosition);

            if (audioItem != null) {
              String subject = describeTrack(audioItem);

              if (subject.length() == 0) {
                subject = getString(R.string.listening_to, TitleFormatter.format(this, currentTrackIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, subject);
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

      // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch.
      case 6: {
        // View track info.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackPosition);

          if (trackItem != null) {
            boolean isLiveStream = trackItem.type.isLiveStream();
            pendingTrackInfoItem = trackItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        }

        break;
      }

      // Queues a download that plays the track when done: only for a downloadable, non-stream
      // item, through the bound cache service or, when it is not bound, a DOWNLOAD intent carrying
      // the same autoplay PendingIntent.
      case 11: {
        if (playlist == null) {
          break;
        }

        AudioItem trackItem = playlist.getItem(trackPosition);

        if (trackItem == null) {
          break;
        }

        if (!trackItem.isDownloadable()) {
          break;
        }

        if (trackItem.type.isLiveStream()) {
          break;
        }

        // PendingIntents that differ only in extras match each other, so a fresh request code
        // keeps this one separate.
        int autoplayIntentId = IdGenerator.next();
        PendingIntent cachingIntent
            = createCachingIntent(playlist, trackItem.title, trackPosition, autoplayIntentId);

        if (cachingIntent != null) {
          if (audioCacheService != null) {
            audioCacheService.download(trackItem.uri, false, true, cachingIntent);
          } else {
            Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackItem.uri);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", cachingIntent);
            startService(intent);
          }

          eventName();
          getString(R.string.Audio194574_activity_title);
          break;
        }

        // A null PendingIntent shows an error toast.
        Toast.makeText(this,
            R.string.error_unable_to_start_audio_service,
            Toast.LENGTH_LONG).show();
        return true;
      }

      // Same checks as group 11 but downloads without autoplay.
      case 12: {
        if (playlist == null) {
          break;
        }

        AudioItem trackItem = playlist.getItem(trackPosition);

        if (trackItem == null) {
          break;
        }

        if (!trackItem.isDownloadable()) {
          break;
        }

        if (trackItem.type.isLiveStream()) {
          break;
        }

        if (audioCacheService != null) {
          audioCacheService.downloadFile(trackItem.uri);
          break;
        }

        Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackItem.uri);
        intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
        startService(intent);

        break;
      }

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: {
        if (playlist == null) {
          break;
        }

        if (audioCacheService == null) {
          break;
        }

        AudioItem trackItem = playlist.getItem(trackPosition);

        if (trackItem == null) {
          break;
        }

        audioCacheService.cancelDownload(trackItem.uri);
        break;
      }

      case 14:
      case 15:
        playTrackAt(trackPosition);
        eventName();
        getString(R.string.Audio194574_activity_title);
        break;

      // Pauses only when the chosen row is the current track of the playlist the service holds;
      // otherwise nothing is sent.
      case 16:
        if (audioService != null && playlist != null) {
          if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackPosition)) {
            break;
          }

          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent
              = new Intent(audioService.getPauseAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);

          return true;
        }

        break;

      case 17:
        if (audioService != null && playlist != null) {
          // If the track to be stopped is the one playing, stop it.
          if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackPosition)) {
            break;
          }

          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent
              = new Intent(audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);

          return true;
        }

        break;

      // For the track playing, seeks to 0 and resets its stored progress; for another track only
      // the stored progress is reset, which needs the cache service. The rows are then redrawn.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean actionTaken = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
            // The track is the one playing: rewind it.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(trackPosition), 0);
            }

            actionTaken = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(trackPosition), 0);
            actionTaken = true;
          }

          if (actionTaken) {
            RecyclerView.Adapter adapter
                = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }

        break;
      }

      // Deletes the cached file through the bound service, or a DELETE intent to the cache service
      // when not bound.
      case 19: {
        if (playlist == null) {
          break;
        }

        AudioItem trackItem = playlist.getItem(trackPosition);

        if (trackItem == null) {
          break;
        }

        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(trackItem.uri);
          break;
        }

        Intent cacheIntent
            =  new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
        cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", trackItem.uri);
        startService(cacheIntent);
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
   */
  private static final long PLAYLIST_AGE_IN_MILLISECS = 24L * 60L * 60L * 1000L;

  /**
   * Asks the manager to load the saved playlist file within the given age; it answers with a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAge) {
    Intent intent
        = new Intent("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.LOAD", null,
        this, Audio194574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194574_playlist.json");
    intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * Hands the manager a base playlist with the folder, saved modes and class id, plus the resource
   * ids for files, titles, descriptions and types, asks it to save once expanded and starts the
   * spinner, which stops on PLAYLIST_EXPANDED or an expanding error.
   */
  private void expandPlaylistFromService() {
    Intent serviceIntent
        = new Intent("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio194574_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder
        = "Audio194574/playlist_662325_661033_194574";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.id = getClass().getName();
    // Set before the intent is sent so the manager finds it when handling the expand.
    Audio194574_PlaylistManager.setCurrentPlaylist(expander.build());
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio194574_track_files);
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio194574_track_titles);
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio194574_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio194574_track_types);
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194574_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter once and later only swaps its playlist, scrolls to the saved row, then,
   * once both playlist and service exist, runs a pending auto-play.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter
        = recyclerView.getAdapter();

    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio194574));
    } else {
      PlaylistAdapter playlistAdapter
          = (PlaylistAdapter)adapter;

      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    // Read from the activity's own preferences, not getPlayerPrefs; savePlaybackState writes it
    // and 0 is the default.
    int listIndex = 0;
    SharedPreferences saveMemory = getPreferences(MODE_PRIVATE);

    if (saveMemory != null) {
      listIndex = saveMemory.getInt(PREF_LIST_INDEX_KEY, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist == null) {
      return;
    }

    if (audioService == null) {
      // onServiceConnected handles the pending playback once bound.
      return;
    }

    if (autoPlayTrackIndex >= 0) {
      boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());

      // Starts only when the service is stopped, or paused on another playlist, so playback of
      // this list is not restarted; the pending index is cleared either way.
      if (audioService.isStopped() || (audioService.isPaused() && !thisPlaying)) {
        playTrackAt(autoPlayTrackIndex);
      }

      autoPlayTrackIndex = -1;
      refreshPending = false;
    } else if (refreshPending) {
      boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist());

      if (audioService.isStopped() || (audioService.isPaused() && !thisPlaying)) {
        playTrackAt(0);
      }

      refreshPending = false;
    }
  }

  /**
   * Selects the track, reads it from the adapter and stops if there is none, then hands the
   * playlist to the service and sends a play action with the index; if the service is not bound it
   * binds with the same intent.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem item = null;
    RecyclerView.Adapter adapter
        = recyclerView.getAdapter();

    if (adapter != null) {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      item = (AudioItem)playlistAdapter.getItem(position);
    }

    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent
          = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
      startService(intent);
      // Forces setTrackTitle to look the view up again.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Reuses one Toast so quick toggles replace its text instead of queuing several.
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
   * Makes the activity's playlist the manager's current one before sending SAVE, so it is there
   * when the manager writes the file.
   */
  private void savePlaylistFile() {
    Intent intent
        = new Intent("com.mivorio.dev661033.app662325.Audio194574.PlaylistManager.action.SAVE", null,
            this, Audio194574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194574_playlist.json");
    Audio194574_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Brings the given playlist in line with the one held by the audio
   * service and hands it to the service.
   */
  private void mergePlaylist(Playlist newPlaylist) {
    // When the service's playlist is not matched by ours but is the same as the new one, the new
    // list's current index is set from the service's index if that slot holds the playing item,
    // else by searching the playing item, then its URI; the new list takes the service's state.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();

      if (current != null) {
        Playlist.prepare();

        if (!current.matches((Object) playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            // The service plays an unrelated playlist, so it keeps its own.
            return;
          }

          int index = current.getCurrentIndex();

          // Example: the service's index is 3 but the playing item sits elsewhere, so the new list
          // is searched for it and the index stays -1 only if nothing matches.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem playing = audioService.getCurrentItem();

            if (playing != null) {
              index = newPlaylist.indexOf(playing);

              if (index == -1) {
                index = newPlaylist.indexOfUri(playing.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playbackState = audioService.getState();
      }

      // Reached when the service holds no playlist or after aligning; either way the new list is
      // handed over.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Walks the playlist off the UI thread, bringing cache records in line with files on disk and
   * with playback, and returns whether rows must be redrawn; the activity field must be set before
   * execute.
   */
  final class CacheSyncTask
      extends AsyncTask {
    Audio194574 activity;

    @Override
    protected final Object doInBackground(Object[] tokens) {
      Playlist playlist = activity.playlist;
      int count = 0;
      boolean refreshAdapter = false;

      if (playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }

        // Without a playlist or a bound cache service there is nothing to check.
        return Boolean.valueOf(false);
      }

      // Read once per run so every item is judged by the same settings.
      boolean initiateDownloads = CacheSettings.isCacheEnabled();
      boolean queueAutoCache = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        boolean isListening = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        // When another playlist is playing, AudioItem.empty() is used so no item here matches the
        // playing track.
        AudioItem item = isListening ? activity.audioService.getCurrentItem() : AudioItem.empty();

        count = activity.playlist.size();

        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem audioItem = activity.playlist.getItem(i);

          if (audioItem == null) {
            continue;
          }

          String uri = audioItem.uri;
          boolean thisIsPlaying = audioItem.isSameAs(item);

          if (activity.audioCacheService.isReady(uri)) {
            CacheItem ci = activity.audioCacheService.getItem(uri);

            // A pinned item stays pinned only when caching is on and its file exists; otherwise it
            // is unpinned.
            if (ci.pinned) {
              boolean localCache = false;

              if (initiateDownloads) {
                boolean cacheFileExists = false;

                if (activity.audioCacheService != null) {
                  if (ci.fileName != null && ci.fileName.length() > 0) {
                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                    File file = new File(path);
                    cacheFileExists = file.exists();
                  }
                }

                if (cacheFileExists) {
                  localCache = true;
                }
              }

              if (!localCache) {
                activity.audioCacheService.setPinned(uri, false);
                refreshAdapter = true;
              }
            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
              if (initiateDownloads) {
                boolean cacheFileExists = false;

                if (activity.audioCacheService != null) {
                  if (ci.fileName != null && ci.fileName.length() > 0) {
                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                    File file = new File(path);
                    cacheFileExists = file.exists();
                  }
                }

                if (cacheFileExists) {
                  activity.audioCacheService.setPinned(uri, true);
                } else {
                  activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                }
              } else {
                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
              }

              refreshAdapter = true;
            }

            CacheItem.CacheState state = ci.state;

            // With auto-download on, queued items start downloading if downloadable and not live
            // streams.
            if (queueAutoCache && state == CacheItem.CacheState.QUEUED) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Start downloading this queued item.
                activity.audioCacheService.downloadFile(audioItem.uri);
              }
            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
              // Is this the off-list track being played?
              if (!isListening || !thisIsPlaying) {
                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                refreshAdapter = true;
              }
            }
          }

          // The current track's row gets STREAMING, PLAYING or PAUSED from the service; other
          // service states leave it alone.
          if (isListening) {
            if (thisIsPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                }

                refreshAdapter = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                refreshAdapter = true;
              }
            }
          }
        }
      } else {
        // Without the audio service only pinning and downloaded states are checked; playback
        // states are left as they are.
        count = activity.playlist.size();

        for (int i = 0; i < count && !isCancelled(); ++i) {
          AudioItem audioItem = activity.playlist.getItem(i);

          if (audioItem == null) {
            continue;
          }

          String uri = audioItem.uri;

          if (activity.audioCacheService.isReady(uri)) {
            CacheItem ci = activity.audioCacheService.getItem(uri);

            if (ci.pinned) {
              boolean localCache = false;

              if (initiateDownloads) {
                boolean cacheFileExists = false;

                if (activity.audioCacheService != null) {
                  if (ci.fileName != null && ci.fileName.length() > 0) {
                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                    File file = new File(path);
                    cacheFileExists = file.exists();
                  }
                }

                if (cacheFileExists) {
                  localCache = true;
                }
              }

              if (!localCache) {
                activity.audioCacheService.setPinned(uri, false);
                refreshAdapter = true;
              }
            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
              if (initiateDownloads) {
                boolean cacheFileExists = false;

                if (activity.audioCacheService != null) {
                  if (ci.fileName != null && ci.fileName.length() > 0) {
                    String path = activity.audioCacheService.getFilePath(ci.fileName);
                    File file = new File(path);
                    cacheFileExists = file.exists();
                  }
                }

                if (cacheFileExists) {
                  activity.audioCacheService.setPinned(uri, true);
                } else {
                  activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                }
              } else {
                activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
              }

              refreshAdapter = true;
            }
          }
        }
      }

      return Boolean.valueOf(refreshAdapter);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread; a cancelled task redraws nothing.
      Boolean refreshNeeded = (Boolean) result;

      if (!isCancelled()) {
        if (refreshNeeded) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter
                = activity.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
      // Nothing to do.
    }
  }

  /**
   * Maps the three RingtoneManager types to display labels; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int type) {
    int resId = -1;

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

  private void startRefreshAnimation() {
    // With the menu item present the spinner view is set and the flag cleared; otherwise the flag
    // asks onCreateOptionsMenu to start it later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
      progressActive = false;
    } else {
      // Start once the refresh item exists.
      progressActive = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    // Cleared even without a menu item, so a deferred start is cancelled.
    progressActive = false;
  }

  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; otherwise any phone type but NONE does,
    // so a device reporting NONE returns false.
    boolean hasPhone
        = (tm == null) ||
            (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasPhone;
  }

  private boolean canWriteSystemSettings() {
    boolean granted = true;

    // Before API 23 this permission is granted at install, so true is returned without asking.
    if (Build.VERSION.SDK_INT >= 23) {
      granted = Settings.System.canWrite(Audio194574.this);
    }

    return granted;
  }

  /**
   * Save the list position and the playlist's playback state.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      int listIndex = position;
      SharedPreferences saveMemory
          = getPreferences(Context.MODE_PRIVATE);

      if (saveMemory != null) {
        SharedPreferences.Editor ed
            = saveMemory.edit();

        if (ed != null) {
          ed.putInt(PREF_LIST_INDEX_KEY,
              listIndex);

          // Playback state name and current index are saved only when a playlist exists.
          if (playlist != null) {
            ed.putString(PREF_PLAYER_STATE_KEY, playlist.playbackState.name());
            ed.putInt(PREF_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }

          ed.commit();
        }
      }
    }
  }

  /**
   * Whether the current playlist is the same as the one in the
   * playback service.
   *
   * @return
   */
  private boolean isCurrentPlaylistPlaying() {
    // Compares playlists only, so it is also true while the service is paused or stopped on this
    // list.
    boolean thisPlaying = false;

    if (audioService != null && playlist != null) {
      thisPlaying = playlist.isSameAs(audioService.getPlaylist());
    }

    return thisPlaying;
  }

  private void startTitleBlink() {
    // Stops the blinking and leaves the time visible; needs the time view already looked up.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void blinkCurrentTime() {
    // Starts the blink used while paused.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  private void updateModeIcons() {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  private void refreshPlaybackUi() {
    // Looked up again each call, since onStop clears it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      // Without a service or with another playlist playing, resets to the no-track display and
      // redraws the rows.
      if (audioService == null || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTitleBlink();

        RecyclerView.Adapter adapter
            = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // A title already set is kept unless it is the no-track placeholder.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getPosition();
          String timeText;

          if (progress != -1) {
            seekBar.setProgress(progress);
            timeText = TimeFormatter.format(progress);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }

          setCurrentTimeText(timeText);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // Starts the once-a-second position polling.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is set on each refresh; only user drags seek, and only when this playlist
        // is playing, though the time label follows the drag whenever the service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(
              SeekBar seekBar,
              int progress,
              boolean fromTouch) {
            if (fromTouch) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }

                String timeText = TimeFormatter.format(progress);
                setCurrentTimeText(timeText);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing to do.
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing to do.
          }
        });

        updatePlayControls(audioService.isPlaying());
      }
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    // Restore previously saved playlist manager settings.
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences saveMemory = getPlayerPrefs();

    if (saveMemory != null) {
      // valueOf throws for a stored name that is not a RepeatMode; the fallbacks below apply only
      // when no preferences object is returned.
      repeatMode = Playlist.RepeatMode.valueOf(
        saveMemory.getString(PREF_REPEAT_MODE,
            Playlist.RepeatMode.OFF.name()));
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

  private Playlist.ShuffleMode getSavedShuffleMode() {
    // Restore previously saved playlist manager settings.
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences saveMemory = getPlayerPrefs();

    if (saveMemory != null) {
      // Same rules as getSavedRepeatMode, with SEQUENTIAL as the stored default.
      shuffleMode = Playlist.ShuffleMode.valueOf(
        saveMemory.getString(PREF_PLAYLIST_MODE,
            Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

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

  private SharedPreferences getPlayerPrefs() {
    // Named preferences file shared by the mode getters and setters, apart from the activity's own
    // preferences that hold list position.
    final String NAME = "com.mivorio.dev661033.app662325.AudioActivity";
    return getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  private PendingIntent createCachingIntent(
      Playlist playlist,
      String title,
      int trackIndex,
      int autoplayIntentId) {
    // Play intent for the service once the download completes: track index, player type 0, the
    // playlist id and manager prefix so the right list is found, and the title when present.
    Intent playIntent
        = new Intent(
            "com.mivorio.dev661033.app662325.audio.action.PLAY",
            null, this,
            AudioService.class);
    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
            trackIndex);
    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);

    if (playlist != null) {
      playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID",
              playlist.id);
    }

    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
              Audio194574_PlaylistManager.getPrefix());

    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
    }

    // A nested PendingIntent that reloads the saved playlist file through the manager, with its
    // own fresh request code.
    Intent playlistLoadIntent
            = Audio194574_PlaylistManager.createLoadIntent(this,
                "Audio194574_playlist.json");
    PendingIntent playlistManagerIntent
            = PendingIntent.getService(
                this,
                IdGenerator.next(),
                playlistLoadIntent,
                0);
    playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
            playlistManagerIntent);

    // The outer PendingIntent uses the caller's id, which group 11 takes fresh from IdGenerator,
    // so each request stays separate.
    PendingIntent cacheIntent
            = PendingIntent.getService(this, autoplayIntentId, playIntent, 0);

    return cacheIntent;
  }
}
