/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by starting it with action intents for play, pause, stop, previous
 * and next. Expandable playlists are loaded, expanded and saved through
 * Audio194590_PlaylistManager, whose local broadcasts swap in the new list and hand it to the
 * service through syncServicePlaylist. The control strip is refreshed by updatePlaybackUi, a
 * one-second progress runnable and AudioServiceReceiver, and it shows live state only while
 * isPlayingCurrentPlaylist holds. Row context menu actions go to the cache service, a share
 * intent, a two-step track info dialog, or SetRingtoneService after write-settings and storage
 * permission checks. Services are bound and receivers registered in onStart and released in
 * onStop, so audioService and cacheService may be null whenever a bind has not yet completed.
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

/**
 * Audio player screen that lists a playlist and shows the playback controls.
 */
public class Audio194590 extends MivorioActivity implements
    android.view.View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  static private boolean firstRun = true;
  /**
   * Shared by every instance of this screen; shouldShowAds asks it whether ads are enabled under
   * the key "none".
   */
  private static ActivityHelper adHelper = new ActivityHelper();

  /**
   * The list shown in the RecyclerView. It is built from resources in onCreate for fixed
   * playlists, replaced when the playlist manager reports a loaded or expanded list, and may be
   * swapped for the service's own queue when the service connects.
   */
  private Playlist playlist;
  /**
   * Only read, as the index handed to TitleFormatter when share text comes out empty.
   */
  int currentTrackIndex = -1;
  /**
   * Filled from the binder in audioConnection; since the bind completes asynchronously after
   * onStart, almost every use checks it for null first.
   */
  private AudioService audioService;
  /**
   * True from onServiceConnected until onStop unbinds or the service disconnects; onStop unbinds
   * only while it is set.
   */
  private boolean serviceBound = false;
  /**
   * Each of these receivers is created and registered in onStart only while null, then
   * unregistered and set back to null in onStop, so repeated starts do not register twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * The ringtone kind waiting on a permission (1 ringtone, 2 notification, 3 alarm); -1 means no
   * request is pending.
   */
  private int pendingPermissionCode = -1;
  /**
   * Playlist index of the track waiting on a permission; carried across the system settings screen
   * and the runtime permission dialog together with pendingPermissionCode.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so a new message replaces the shown one.
   */
  private Toast toast = null;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tint for the play, pause, prev and next buttons and the text views, and for shuffle and repeat
   * while on; the initial value holds until applyThemeColors resolves a color.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators while off; applyThemeColors derives it from
   * activeColor.
   */
  private int inactiveColor = -536870913;
  /**
   * Set when a bind to AudioService is requested so onStart does not request another before
   * onServiceConnected arrives; onStop clears it after unbinding.
   */
  private boolean bindingPending = false;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; it is played once both a service
   * and a playlist exist and then reset to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;
  /**
   * When set, track 0 starts as soon as the service and playlist meet; onCreate clears it and each
   * consumer resets it after use.
   */
  private boolean startPlaylistOnLoad;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configChanging;
  /**
   * Keeps the refresh item in the options menu; true for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefresh;
  /**
   * Records that a refresh spinner was asked for while refreshMenuItem was still null, so
   * onCreateOptionsMenu can start it once the item exists.
   */
  private boolean refreshing;
  private MenuItem refreshMenuItem;
  /**
   * Whether the track arrays describe a playlist that the manager must expand; decides loading in
   * onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean cacheServiceBound = false;
  private AudioCacheService cacheService;
  /**
   * These flags gate which context menu entries appear and which selections act; with their
   * initial values only the share entry is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
   * restored with the instance state.
   */
  private String statusText;
  private CacheCallbacks pendingConnection;
  /**
   * Phase of the elapsed-time blink; flipped on each blinker tick.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int controlsBackgroundColor;

  /**
   * Takes the AudioService instance from ServiceBinder.serviceRef, refreshes the controls, then
   * reconciles the service queue with the shown playlist before running any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Runs before the playlist checks so the controls match the service even when no playlist
      // has arrived yet.
      updatePlaybackUi();

      // A service paused on this very list makes the elapsed time blink, the same as the Paused
      // branch of AudioServiceReceiver.
      if ( audioService != null && isPlayingCurrentPlaylist() ) {
        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
          if ( blinker != null ) {
            blinker.start();
          }
        }
      }

      // Check the playlist that's been loaded to see if it's the same as the
      // one that's being played by the service.
      if ( playlist != null && audioService != null ) {
        Playlist serviceQueue = audioService.getPlaylist();
        // An empty service gets the shown list; otherwise the queue is adopted only when isSameAs
        // reports the same list, and a different list playing elsewhere is left alone.
        if ( serviceQueue == null || serviceQueue.size() == 0 ) {
          // The service has no queue yet, so hand it the current playlist and
          // start at the beginning.
          audioService.setPlaylist( playlist );
          // Handing over the list starts nothing here; playback begins only through the auto-play
          // steps below, which call playTrack.
          audioService.startIndex = 0;
          audioService.setAutoPlay( false );
        } else {
          // If the service queue matches this playlist, adopt the queue.
          if ( playlist.isSameAs( serviceQueue ) ) {
            // Adopting the service's own object means later index moves and shuffles act on the
            // queue that is actually playing, and the adapter is pointed at it too.
            playlist = serviceQueue;
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.setPlaylist( serviceQueue );
            }
          }
        }

        // An explicit track from the intent wins over starting at 0; both requests are cleared so
        // updateList does not play them again.
        if ( autoPlayTrack >= 0 ) {
          playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          startPlaylistOnLoad = false;
        } else if ( startPlaylistOnLoad ) {
          playTrack( 0 );
          startPlaylistOnLoad = false;
        }
      }

      // The icons follow the stored preferences, since getShuffleMode and getRepeatMode read
      // SharedPreferences first.
      updateShuffleIcon( getShuffleMode() );
      updateRepeatIcon( getRepeatMode() );
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Once bound, the cache service is pointed at its data file and asked to preload this
      // screen's own cache file.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      cacheService.setCurrentFile( "audio_cache.dat" );
      cacheService.preload( "Audio194590_cache.dat" );
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the flag lets the next onStart bind the cache service again.
      cacheServiceBound = false;
      pendingConnection = null;
    }
  };

  /**
   * Each tick flips the elapsed-time view between visible and invisible; stopBlinking stops the
   * timer and leaves the view visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView
            .setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * This runnable updates the seek bar and time current view. It reschedules
   * itself every second while the service is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ( audioService != null && seekBar != null ) {
        int currentPosition = audioService.getPosition();
        // A position of -1 means the service has none; the bar gets -1, which SeekBar clamps to
        // its minimum, and the label reads 0:00.
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setTimeCurrent(TimeFormatter.format(currentPosition));
        } else {
          seekBar.setProgress(currentPosition);
          setTimeCurrent("0:00");
        }

        // Rescheduling only while playing ends the loop on pause or stop; updatePlaybackUi posts
        // it again when playback is seen, and a null seekBar after onStop stops it at the next
        // run.
        if ( audioService.isPlaying() ) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  public final void loadAds() {
    super.loadAds();
    // Adds the banner into contentAdLayout after the base class has loaded its ads.
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final boolean shouldShowAds() {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio194590_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes back from the write-settings screen opened by
    // requestWriteSettingsPermission. If access was granted and a request is still pending, the
    // flow moves on to the storage permission step; if not, the pending request is dropped.
    if ( requestCode == 50 ) {
      if ( canWriteSettings() ) {
        if ( pendingPermissionCode != -1 && pendingTrackIndex != -1 ) {
          requestStoragePermission( pendingPermissionCode, pendingTrackIndex );
        }
      } else {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if ( audioService != null ) {
        // The shown list becomes the service queue and playback starts at the playlist's current
        // index, or at 0 when there is no playlist.
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;

        int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex );
        intent.putExtra( "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0 );
        startService( intent );

        String eventName = getEventName();
        String msg = getString(R.string.Audio194590_activity_title);
      }
    } else if (id == R.id.pause) {
      if ( audioService != null ) {
        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
        startService( intent );
      }
    } else if (id == R.id.stop) {
      if ( audioService != null ) {
        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
        startService( intent );
      }
    } else if (id == R.id.prev) {
      // isPlayingCurrentPlaylist is true only with a non-null audioService, which covers the
      // dereference in this branch.
      if ( isPlayingCurrentPlaylist() ) {
        Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
        startService( intent );
      } else {
        if ( playlist != null ) {
          // Only the highlighted row moves; nothing plays until play is pressed, which then starts
          // from this index.
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null ) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText( this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG ).show();
        }
      }
    } else if (id == R.id.next) {
      if ( isPlayingCurrentPlaylist() ) {
        Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
        startService( intent );
      } else {
        if ( playlist != null ) {
          playlist.advance( Playlist.AdvanceReason.MANUAL );

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null ) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText( this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG ).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Two-state toggle: SEQUENTIAL goes to SHUFFLE and any other stored mode goes back to
      // SEQUENTIAL, each with a toast naming the new state.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString( R.string.audio_shuffle_is_on ) );
      } else {
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString( R.string.audio_shuffle_is_off ) );
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a press while ONE_TRACK
      // is stored switches to ALL_TRACKS and toasts repeating_all_songs.
      Playlist.RepeatMode mode = getRepeatMode();
      switch ( mode ) {
        case OFF: {
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString( R.string.repeating_current_song ) );
          break;
        }

        case ONE_TRACK: {
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString( R.string.repeating_all_songs ) );
          break;
        }

        case ALL_TRACKS: {
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString( R.string.repeat_is_off ) );
          break;
        }
      }
    }
  }

  @Override
  public final void onCreateItemMenu(ContextMenu menu, int position) {
    // A missing playlist or an out-of-range position leaves the menu empty.
    if ( playlist == null || !playlist.isValidIndex( position ) ) {
      return;
    }

    AudioItem item = playlist.getItem( position );
    if ( item != null ) {
      menu.setHeaderTitle( item.title );
      // Track info is offered only when the row has an item to describe.
      menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
    } else {
      menu.setHeaderTitle( R.string.audio_context_menu_title );
    }

    // The ringtone entry also needs a phone radio, matching the check setRingtone repeats.
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if ( notificationAllowed ) {
      menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
    }

    if ( alarmAllowed ) {
      menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
    }

    if ( shareAllowed ) {
      menu.add( 4, position, 0, R.string.audio_context_menu_share );
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
    if ( index < 0 ) {
      return;
    }

    playTrack( index );

    String eventName = getEventName();
    String msg = getString(R.string.Audio194590_activity_title);
  }

  /**
   * Selects index in the shown playlist and starts the service on it. The playlist index moves
   * first, so even when there is no adapter item at index or no service yet, the highlight still
   * changes although nothing plays.
   */
  private void playTrack( int index ) {
    if ( playlist != null ) {
      playlist.setCurrentIndex( index );
    }

    PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
    AudioItem selectedItem = ( adapter != null ) ? ( AudioItem ) adapter.getItem( index ) : null;
    if ( selectedItem == null || audioService == null ) {
      return;
    }

    audioService.setPlaylist( playlist );
    audioService.startIndex = 0;
    audioService.setAutoPlay( false );
    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
    intent.putExtra( "com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index );
    startService( intent );

    // Dropping the cached view makes setTrackTitle look it up again, and updatePlaybackUi treats a
    // null view as a reason to rewrite the title.
    trackTitleView = null;
    // When unbound, the same play intent is used to bind; onServiceConnected then refreshes the
    // controls, so the method returns without doing it here.
    if ( !serviceBound ) {
      bindingPending = true;
      bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
      return;
    }

    updatePlaybackUi();
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int index = menuItem.getItemId();
    // An item id of -1 carries no row position, so the base class handles it.
    if ( index == -1 ) {
      return super.onContextItemSelected( menuItem );
    }

    int groupId = menuItem.getGroupId();
    switch ( groupId ) {
      default:
        return super.onContextItemSelected( menuItem );

      case 1: { // Ringtone
        // Write-settings access comes first: when it is already granted the flow goes straight to
        // the storage permission step, otherwise the settings screen is offered and
        // onActivityResult resumes from there.
        if ( ringtoneAllowed ) {
          if (canWriteSettings()) {
            requestStoragePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      }

      case 2: { // Notification Sound
        if ( notificationAllowed ) {
          if ( canWriteSettings() ) {
            requestStoragePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      }

      case 3: { // Alarm Sound
        if ( alarmAllowed ) {
          if ( canWriteSettings() ) {
            requestStoragePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      }

      case 4: { // Share
        if ( shareAllowed ) {
          Intent intent = null;

          if ( playlist != null ) {
            AudioItem item = playlist.getItem( index );
            if ( item != null ) {
              // When buildShareText yields nothing, the text falls back to a TitleFormatter title
              // wrapped in listening_to.
              String shareText = buildShareText( item );
              if ( shareText.length() == 0 ) {
                String title = TitleFormatter.format( this, currentTrackIndex );
                shareText = getString(R.string.listening_to, title);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText( this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG ).show();
            }
          } else {
            Toast.makeText( this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG ).show();
          }

          if ( intent != null) {
            startActivity(intent);
          }
        }
        break;
      }

      case 6: { // Track Info
        // Stores the item and opens the progress dialog 3; onPrepareDialog starts the fetch for
        // trackInfoItem, and its result later opens the info dialog 2.
        if ( playlist != null ) {
          AudioItem item = playlist.getItem( index );
          if ( item != null ) {
            item.type.isLiveStream();
            trackInfoItem = item;
            showDialog( 3 );
          }
        }
        break;
      }

      case 11: { // Download and Start
        if ( playlist != null ) {
          AudioItem item = playlist.getItem( index );
          // Only downloadable, non-live items qualify; other rows are ignored without a message.
          if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
            // Each PendingIntent gets its own request code from IdGenerator, because the platform
            // reuses an existing PendingIntent whose intent differs only in extras.
            int downloadRequest = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            // This play intent carries the track, player type, playlist id, manager prefix and
            // title; it is wrapped in a PendingIntent and given to the cache service along with
            // the download.
            Intent intent = new Intent(
                    "com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                Audio194590_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
            }

            // A second PendingIntent, for loading the saved playlist file through the manager,
            // travels inside the play intent.
            Intent loadIntent = Audio194590_PlaylistManager.createLoadIntent(this, "Audio194590_playlist.json");
            PendingIntent serviceIntent = PendingIntent.getService(this,
                    IdGenerator.next(), loadIntent, 0);
            intent.putExtra( "com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", serviceIntent );

            PendingIntent pi = PendingIntent.getService(this, downloadRequest, intent, 0);
            if (pi != null) {
              // A bound cache service takes the download directly; otherwise the service is
              // started with a DOWNLOAD intent whose AUTOPLAY extras carry the same play
              // PendingIntent.
              if ( cacheService != null ) {
                cacheService.download( item.uri, false, true, pi );
              } else {
                intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra( "com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri );
                intent.putExtra( "com.mivorio.dev661033.app662325.extra.AUTOPLAY", true );
                intent.putExtra( "com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pi );
                startService(intent);
              }

              String eventName = getEventName();
              String msg = getString( R.string.Audio194590_activity_title );
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case 12: { // Download
        // Same eligibility as download-and-start but without autoplay; an unbound cache service is
        // reached by starting it with a DOWNLOAD intent.
        if ( playlist != null ) {
          AudioItem item = playlist.getItem( index );
          if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
            if ( cacheService != null ) {
              cacheService.downloadFile( item.uri );
            } else {
              Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra( "com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri );
              intent.putExtra( "com.mivorio.dev661033.app662325.extra.AUTOPLAY", false );
              startService(intent);
            }
          }
        }
        break;
      }

      case 13: { // Cancel Download
        // Cancelling needs a bound cache service; otherwise the selection does nothing.
        if ( playlist != null && cacheService != null ) {
          AudioItem item = playlist.getItem( index );
          if ( item != null ) {
            cacheService.cancelDownload( item.uri );
          }
        }
        break;
      }

      case 14:
      case 15: { // Play
        // Both play groups behave the same.
        playTrack( index );

        String eventName = getEventName();
        String msg = getString( R.string.Audio194590_activity_title );
        break;
      }

      case 16: { // Pause
        // Pause acts only on the row that is current in the list the service is playing; pausing
        // any other row does nothing.
        if ( audioService != null && playlist != null ) {
          if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
            startService( intent );
          }
        }
        break;
      }

      case 17: { // Stop
        if ( audioService != null && playlist != null ) {
          if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
            startService( intent );
          }
        }
        break;
      }

      case 18: { // Restart
        // For the row now playing, the service seeks to 0 and the cached progress is reset; for
        // any other row only the cached progress is reset, which needs the cache service. Rows are
        // redrawn only when something changed.
        boolean updateList = false;

        if ( audioService != null && playlist != null ) {
          if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            audioService.seekTo( 0 );
            if ( cacheService != null ) {
              cacheService.updateProgress( playlist.getUri( index ), 0 );
            }
            updateList = true;
          } else if ( cacheService != null ) {
              cacheService.updateProgress( playlist.getUri( index ), 0 );
              updateList = true;
          }

          if ( updateList ) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: { // Delete Download
        // A bound cache service deletes the file directly; otherwise the service is started with a
        // DELETE intent for the item's uri.
        if ( playlist != null ) {
          AudioItem item = playlist.getItem( index );
          if ( item != null ) {
            if ( cacheService != null ) {
              cacheService.deleteCachedFile( item.uri );
            } else {
              Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      }
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance( this );

    boolean showTrackInfo = false;

    setActivityTitle( R.string.Audio194590_activity_title );

    // Inflates the controls layout into the ViewStub; an inflated id of -1 keeps the inflated
    // root's own id.
    ViewStub controlsStub = ( ViewStub ) findViewById( R.id.music_controls );
    if ( controlsStub != null ) {
      controlsStub.setLayoutResource( R.layout.music_controls );
      controlsStub.setInflatedId( -1 );
      View inflated = controlsStub.inflate();
      if ( inflated == null ) {
        controlsStub.setVisibility( View.GONE );
      }
    }

    // Buttons found here are reused later; updatePlayPauseVisibility repeats the lookup while they
    // are still null.
    if ( playButton == null ) {
      playButton = (ImageButton) findViewById( R.id.play );
    }

    if ( playButton != null ) {
      playButton.setOnClickListener( this );
    }

    if ( pauseButton == null ) {
      pauseButton = ( ImageButton ) findViewById( R.id.pause );
    }

    if ( pauseButton != null ) {
      pauseButton.setOnClickListener( this );
    }

    ImageButton btn = ( ImageButton ) findViewById( R.id.prev );
    if ( btn != null ) {
      btn.setOnClickListener( this );
    }

    btn = ( ImageButton ) findViewById( R.id.next );
    if ( btn != null ) {
      btn.setOnClickListener( this );
    }

    btn = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( btn != null ) {
      btn.setOnClickListener( this );
    }

    btn = ( ImageButton ) findViewById( R.id.indicator_repeat );
    if ( btn != null ) {
      btn.setOnClickListener( this );
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so it
    // can skip relayout of itself.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restore TrackInfo class members
    if ( savedInstanceState != null ) {
      // These keys mirror the ones written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      if ( showingTrackInfo ) {
        showTrackInfo = true;
      }

      lastErrorHtml = savedInstanceState.getString( "LastBad7Html" );

      // A saved item means a fetch was under way; it is restored so that dialog 3, once prepared
      // again, can restart the fetch.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if ( trackInfoItem != null ) {
        showTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString( "StatusText" );
      if ( statusText != null ) {
        // The restored status text goes straight back into the title view.
        setTrackTitle( statusText );
      }

      refreshing = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }

    Intent intent = getIntent();
    if ( intent != null ) {
      // -1 when the launching intent has no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
      boolean fromNotification = intent.getBooleanExtra( "fromNotification", false );
    }

    startPlaylistOnLoad = false;

    // When no load is running, the track-type and file arrays decide whether the playlist must be
    // expanded by the manager or can be built here.
    if ( !Audio194590_PlaylistManager.isLoading( this ) ) {
      playlistExpandable = Playlist.isExpandable( this,
          R.array.Audio194590_track_types, R.array.Audio194590_track_files );

      if ( playlistExpandable ) {
        needRefresh = true;
        // The saved file is accepted if younger than 86,400,000 ms, which is 24 hours; when track
        // info is shown or being restored, a max age of 0 is passed instead.
        long lifetime = ( showingTrackInfo || showTrackInfo ) ? 0L : 86400000L;
        loadPlaylist( lifetime );
      } else {
        // A fixed playlist is built in place from the file, title, description and type arrays,
        // using the stored shuffle and repeat modes and the class name as its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.folder = "Audio194590/playlist_662325_661033_194590";
        expander = expander.fromResources( this,
            R.array.Audio194590_track_files,
            R.array.Audio194590_track_titles,
            R.array.Audio194590_track_descriptions,
            R.array.Audio194590_track_types );
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        updateList();
      }
    } else {
      // A load is already under way, for example after a rotation; on a fresh start the expandable
      // flag is worked out again, and a running expansion shows the refresh spinner.
      if ( savedInstanceState == null ) {
        playlistExpandable =
            Playlist.isExpandable( this, R.array.Audio194590_track_types, R.array.Audio194590_track_files );
        needRefresh = playlistExpandable;
      }

      if ( Audio194590_PlaylistManager.isExpanding( this ) ) {
        startRefreshAction();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    AdManager.showBanner( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

    WindowManager wm = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
    Display display = wm.getDefaultDisplay();
    if ( display != null ) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the tint from the toolbar theme.
    applyThemeColors( -1 );
  }

  @Override
  protected Dialog onCreateDialog( int id ) {
    switch ( id ) {
      case 2:
        // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
        return new AlertDialog.Builder( this )
            .setTitle( R.string.track_info_dialog_title )
            .setView( trackInfoView )
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick( DialogInterface dialog, int which ) {
                // Closing the dialog clears the flag so it is not reopened after recreation.
                showingTrackInfo = false;
              }
            } )
            .setOnCancelListener( new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel( DialogInterface dialog ) {
                showingTrackInfo = false;
              }
            } )
            .create();

      case 3: {
        ProgressDialog progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel( DialogInterface dialog ) {
            // Cancelling stops the running fetch, forgets the item and removes the dialog so the
            // next showDialog(3) builds a fresh one; with no task running, the back press only
            // closes it.
            if ( trackInfoTask != null ) {
              trackInfoTask.cancel( true );
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog( 3 );
            }
          }
        } );
        return progressDialog;
      }

      default:
        return super.onCreateDialog( id );
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is allowed the share item is pinned to the action bar with its icon; otherwise
    // it is removed.
    if ( shareMenuAllowed ) {
      MenuItem item = menu.findItem( R.id.share );
      if ( item != null) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( item != null) {
          item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          item.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }

    // A refresh requested before the menu existed left refreshing set; starting it here works now
    // that refreshMenuItem is filled.
    if ( needRefresh ) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if ( refreshing ) {
        startRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.createOptionsMenu( inflater, menu );
  }

  @Override
  protected void onDestroy() {
    if ( trackInfoTask != null ) {
      trackInfoTask.cancel( true );
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean menuHandled = true;

    switch ( item.getItemId() ) {
      case R.id.goto_current_track: {
        // This item only shows the no_current_track toast.
        String toastText = getString( R.string.no_current_track );
        Toast.makeText( this, toastText, Toast.LENGTH_LONG ).show();
        break;
      }

      case R.id.refresh: {
        // Saves the scroll position first, then rebuilds the playlist through the manager; the
        // PLAYLIST_EXPANDED broadcast brings the new list and stops the spinner.
        saveListIndex();
        expandPlaylist();

        String eventName = getEventName();
        String msg = getString( R.string.Audio194590_activity_title );

        break;
      }

      case R.id.repeat_mode_all: {
        // Without a playlist the repeat choice is passed on to the base class unchanged.
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
        } else {
          menuHandled = false;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
        } else {
          menuHandled = false;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if ( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
        } else {
          menuHandled = false;
        }
        break;
      }

      case R.id.share: {
        // Prefers the service's now-playing text plus its current item's shareable uri, falling
        // back to the playlist's current item. For example now-playing text Song with a shareable
        // uri gives listening_to for Song, a space, then the uri.
        String shareText = "";

        if ( audioService != null && audioService.hasTrack() ) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
            shareText = getString( R.string.listening_to, title );
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if ( currentItem != null && currentItem.isUriShareable() ) {
            if ( shareText.length() > 0 ) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
          shareText = buildShareText( playlist.getCurrentItem() );
        }

        if ( shareText.length() == 0 ) {
          String title = TitleFormatter.format( this, currentTrackIndex );
          shareText = getString( R.string.listening_to, title );
        }

        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, shareText );
        startActivity( intent );
        break;
      }

      case R.id.shuffle_mode_off: {
        // The shuffle mode is applied here and the item is then also passed to the base class.
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        menuHandled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        menuHandled = false;
        break;
      }

      case R.id.stop: {
        if ( audioService != null ) {
          Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
          startService( intent );
        }

        break;
      }

      default: {
        menuHandled = false;
        break;
      }
    }

    boolean result = true;
    if ( !menuHandled ) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Storing the scroll position and current track here keeps them when the screen goes to the
    // background.
    saveListIndex();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dialog ) {
    super.onPrepareDialog( id, dialog );

    switch ( id ) {
    case 2:
      if ( showingTrackInfo && trackInfoView != null ) {
        TextView v;
        View h;
        View l;

        v = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (v != null) {
          CharSequence s;
          // A null or empty title shows track_has_no_title instead.
          if ( trackInfoTitle == null || trackInfoTitle.length() <= 0 ) {
            s = getString( R.string.track_has_no_title );
          } else {
            s = trackInfoTitle;
          }
          v.setText( s );
        }

        h = trackInfoView.findViewById(R.id.artist_heading);
        l = trackInfoView.findViewById(R.id.artist_line);
        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
          if ( h != null ) {
            h.setVisibility( View.VISIBLE );
          }
          if ( l != null ) {
            l.setVisibility( View.VISIBLE );
          }
          if ( v != null ) {
            v.setText( trackInfoArtist );
            v.setVisibility( View.VISIBLE );
          }
        } else {
          if (h != null) {
            h.setVisibility( View.GONE );
          }
          if (l != null) {
            l.setVisibility( View.GONE );
          }
          if (v != null) {
            v.setVisibility( View.GONE );
          }
        }

        h = trackInfoView.findViewById(R.id.album_heading);
        l = trackInfoView.findViewById(R.id.album_line);
        v = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if ( h != null ) {
            h.setVisibility( View.VISIBLE );
          }
          if ( l != null ) {
            l.setVisibility( View.VISIBLE );
          }
          if ( v != null ) {
            v.setText( trackInfoAlbum );
            v.setVisibility( View.VISIBLE );
          }
        } else {
          if (h != null) {
            h.setVisibility( View.GONE );
          }
          if (l != null) {
            l.setVisibility( View.GONE );
          }
          if (v != null) {
            v.setVisibility( View.GONE );
          }
        }

        h = trackInfoView.findViewById(R.id.year_heading);
        l = trackInfoView.findViewById(R.id.year_line);
        v = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (h != null) {
            h.setVisibility( View.VISIBLE );
          }
          if (l != null) {
            l.setVisibility( View.VISIBLE );
          }
          if (v != null) {
            v.setText( trackInfoYear );
            v.setVisibility( View.VISIBLE );
          }
        } else {
          if (h != null) {
            h.setVisibility( View.GONE );
          }
          if (l != null) {
            l.setVisibility( View.GONE );
          }
          if (v != null) {
            v.setVisibility( View.GONE );
          }
        }

        h = trackInfoView.findViewById(R.id.shoutcast_heading);
        l = trackInfoView.findViewById(R.id.shoutcast_line);
        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (h != null) {
            h.setVisibility( View.VISIBLE );
          }
          if (l != null) {
            l.setVisibility( View.VISIBLE );
          }
          if (v != null) {
            v.setText( trackInfoShoutcast );
            v.setVisibility( View.VISIBLE );
          }
        } else {
          if (h != null) {
            h.setVisibility( View.GONE );
          }
          if (l != null) {
            l.setVisibility( View.GONE );
          }
          if (v != null) {
            v.setVisibility( View.GONE );
          }
        }

        h = trackInfoView.findViewById(R.id.description_heading);
        l = trackInfoView.findViewById(R.id.description_line);
        v = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (h != null) {
            h.setVisibility( View.VISIBLE );
          }
          if (l != null) {
            l.setVisibility( View.VISIBLE );
          }

          if (v != null) {
            v.setText( trackInfoDescription );
            v.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text has been laid out; a ScrollView
            // clamps scrollTo to its current content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (h != null) {
            h.setVisibility( View.GONE );
          }
          if (l != null) {
            l.setVisibility( View.GONE );
          }
          if (v != null) {
            v.setVisibility( View.GONE );
          }
        }
      }
      break;

    case 3:
      // Copied into a final local so the callbacks below can keep using it after trackInfoItem is
      // cleared.
      final AudioItem item = trackInfoItem;
      if ( item != null ) {
        // Non-live items have their tags read; live streams fetch the station page instead.
        if ( !item.type.isLiveStream() ) {
          trackInfoItem = item;
          // Runs when the tags arrive: it clears the fetch state, removes the progress dialog and
          // opens dialog 2 with the tag values and the item's description.
          TrackInfoListener callbacks = new TrackInfoListener() {
            @Override
            public void onTrackInfo( TrackInfo info ) {
              String title = info.title, album = info.album, artist = info.artist, year = info.year;
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog( 3 );
              // An empty fetched title falls back to the item's own title.
              trackInfoTitle = ( title != null && title.length() > 0 ) ? title : item.title;
              trackInfoAlbum = album;
              trackInfoArtist = artist;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog( 2 );
            }
          };

          if ( item.isAsset() ) {
            AssetInfoTask assetInfoTask = new AssetInfoTask( callbacks );
            trackInfoTask = assetInfoTask;
            try {
              String assetPath = item.uri;
              // Asset uris are relative to the playlist folder, so a uri a.mp3 in folder F opens
              // F/a.mp3; a null or empty folder leaves the uri as it is.
              String playlistFolder = ( playlist != null )
                  ? playlist.folder : "Audio194590/playlist_662325_661033_194590";
              if ( playlistFolder != null && !"".equals( playlistFolder ) ) {
                assetPath = playlistFolder + "/" + assetPath;
              }
              assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
            } catch ( IOException e ) {
              // If the asset cannot be opened, the info dialog still appears with the item's own
              // title and description; posting defers that until onPrepareDialog has returned.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;

              if ( handler != null ) {
                handler.post( new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo( item, ShoutcastInfo.empty() );
                  }
                } );
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask( callbacks );
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute( new String[] { item.uri } );
          }
        } else {
          // A page is fetched only when its uri is not the last one that failed; a repeat of a
          // failed uri goes straight to the empty info.
          if ( isNewHtml( item.uri ) ) {
            trackInfoItem = item;
            HtmlFetchTask.ResultCallback callbacks = new HtmlFetchTask.ResultCallback() {
              @Override
              public void onError( String url, int code ) {
                // onResult follows with the empty info, which marks the uri below.
              }

              @Override
              public void onResult( ShoutcastInfo info ) {
                if ( info == null || info == ShoutcastInfo.empty() ) {
                  // Remember the page so it isn't fetched again.
                  lastErrorHtml = item.uri;
                }
                showTrackInfo( item, info );
              }
            };
            HtmlFetchTask htmlTask = new HtmlFetchTask( callbacks );
            trackInfoTask = htmlTask;
            htmlTask.execute( new String[] { item.uri } );
          } else {
            showTrackInfo( item, ShoutcastInfo.empty() );
          }
        }
      } else {
        // With no item the progress dialog is removed on a later pass of the main loop rather than
        // during prepare.
        if ( handler != null ) {
          handler.post( new Runnable() {
            @Override
            public final void run() {
              removeDialog( 3 );
            }
          } );
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
    if ( shuffleItem != null ) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if ( subMenu != null ) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int subItemId = R.id.shuffle_mode_on;
        if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
          subItemId = R.id.shuffle_mode_off;
        }
        MenuItem item = subMenu.findItem( subItemId );
        if ( item != null ) {
          item.setChecked( true );
        }
      }
    }

    MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
    if ( repeatItem != null ) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if ( subMenu != null ) {
        Playlist.RepeatMode mode = getRepeatMode();
        int subItemId = R.id.repeat_mode_off;
        switch ( mode ) {
          case ONE_TRACK: {
            subItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            subItemId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem item = subMenu.findItem( subItemId );
        if ( item != null ) {
          item.setChecked( true );
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch ( requestCode ) {
      case 1: {
        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
        }
        break;
      }

      case 2: {
        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      }

      case 3: {
        if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      }
    }

    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if ( playlistExpandable ) {
      AdManager.resume();
      PlaylistStatus status = Audio194590_PlaylistManager.readStatus( this );
      if ( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      } else if ( status == PlaylistStatus.SAVED ) {
        loadPlaylist( 86400000L );
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save TrackInfo class members
    if ( trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString( "LastBad7Html", lastErrorHtml );

    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll offset is read from the live view only while the info dialog shows; otherwise no
    // offset is saved and onCreate restores 0.
    if ( showingTrackInfo && trackInfoView != null ) {
      View contentView = trackInfoView.findViewById( R.id.scrollview );
      if ( contentView != null ) {
        trackInfoScrollY = contentView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }

    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", refreshing );
    outState.putBoolean( "NeedRefreshAction", needRefresh );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType( this );

    if ( !serviceBound && !bindingPending ) {
      bindingPending = true;
      // The START action with BIND_AUTO_CREATE creates the service if needed; audioConnection then
      // completes the setup.
      Intent intent = new Intent( "com.mivorio.dev661033.app662325.audio.action.START", null, this,
          AudioService.class );
      intent.putExtra( "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0 );
      bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
    }
    if ( !cacheServiceBound ) {
      // cacheConnection marks the cache service as bound once the connection arrives.
      bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
    }

    if ( audioServiceReceiver == null ) {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED" );
      filter.addAction( "com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.mivorio.dev661033.app662325.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
      }
    }

    if ( setRingtoneReceiver == null ) {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      setRingtoneReceiver = new SetRingtoneReceiver();
      if ( setRingtoneReceiver != null ) {
        localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
      }
    }

    if ( playlistManagerReceiver == null ) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null ) {
        localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
      }
    }

    // Bring the controls up to date with the service's current state.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if ( playlistExpandable && !Audio194590_PlaylistManager.isSaving( this ) ) {
      savePlaylist();
    }

    if ( cacheTask != null ) {
      cacheTask.cancel( true );
      cacheTask = null;
    }

    if ( serviceBound ) {
      unbindService( audioConnection );
      serviceBound = false;
      // Clearing bindingPending lets the next onStart request a new bind.
      bindingPending = false;
    }
    if ( cacheServiceBound ) {
      unbindService( cacheConnection );
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }

    if ( setRingtoneReceiver != null ) {
      localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
    }

    if ( playlistManagerReceiver != null ) {
      localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    // Cleared view references are looked up again after the next start; with seekBar null the
    // progress updater stops at its next run.
    seekBar = null;
    stopRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected final void applyToolbarColors(int controlsBackgroundColor, int foregroundColor) {
    // -1 means no background color was given; keep the layout's own.
    if ( controlsBackgroundColor != -1 ) {
      this.controlsBackgroundColor = controlsBackgroundColor;
      LinearLayout ll = ( LinearLayout ) findViewById( R.id.music_controls );
      if ( ll != null ) {
        ll.setBackgroundColor( this.controlsBackgroundColor );
      }
    }

    // A foregroundColor of -1 makes applyThemeColors resolve the tint from the toolbar theme.
    applyThemeColors( foregroundColor );
  }

  /**
   * Sets activeColor from uiColor, or from the toolbar theme's text color when uiColor is -1, then
   * derives inactiveColor as that theme's secondary text color for the tint. Playback buttons and
   * time and title views get the active tint; shuffle and repeat get the inactive one until their
   * update methods choose per mode.
   */
  private void applyThemeColors( int uiColor ) {
    if ( uiColor == -1 ) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
      if ( toolbarThemeId != 0 ) {
        Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarThemeId );
        uiColor = ThemeUtils.getTextColor( toolbarContext );
        activeColor = uiColor;
      }
    } else {
      activeColor = uiColor;
    }

    // Without a toolbar theme the inactive tint equals the active one.
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
    if ( toolbarThemeId != 0 ) {
      Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarThemeId );
      inactiveColor = ThemeUtils.getSecondaryTextColor( toolbarContext, activeColor );
    }

    ImageView iv;

    iv = ( ImageView ) findViewById( R.id.play );
    if ( iv != null ) {
      iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    iv = ( ImageView ) findViewById( R.id.pause );
    if ( iv != null ) {
      iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    TextView tv = ( TextView ) findViewById( R.id.track_title );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }

    tv = ( TextView ) findViewById( R.id.time_current );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }

    iv = ( ImageView ) findViewById( R.id.prev );
    if ( iv != null ) {
      iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    iv = ( ImageView ) findViewById( R.id.next );
    if ( iv != null ) {
      iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
    }

    iv = ( ImageView ) findViewById( R.id.indicator_shuffle );
    if ( iv != null ) {
      iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }

    iv = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( iv != null ) {
      iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
    }

    tv = ( TextView ) findViewById( R.id.time_total );
    if ( tv != null ) {
      tv.setTextColor( activeColor );
    }
  }

  /**
   * True for a non-null uri that differs from lastErrorHtml, the last page whose fetch produced no
   * info.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals( lastErrorHtml );
  }

  /**
   * Clears the fetch state at once, then on the main thread swaps progress dialog 3 for info
   * dialog 2 filled by setTrackInfo; posting lets it be called from fetch callbacks and from
   * inside onPrepareDialog.
   */
  private void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) {
    trackInfoTask = null;
    trackInfoItem = null;
    if ( handler != null ) {
      handler.post( new Runnable() {
        @Override
        public final void run() {
          removeDialog( 3 );
          setTrackInfo( item, info );
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog( 2 );
          isNewHtml( item.uri );
        }
      } );
    }
  }

  /**
   * With real stream info the title becomes the item title, two line separators, then the song
   * title, and the shoutcast text lists status, listeners, peak, max and bitrate one per line,
   * where a streamStatus of 0 reads as offline. For example item Radio with song Tune gives Radio,
   * a blank line, Tune. Without info only the item title and description remain; artist, album and
   * year are blanked either way.
   */
  private void setTrackInfo( AudioItem item, ShoutcastInfo info ) {
    String shoutcastText;
    if ( info != null && info != ShoutcastInfo.empty() ) {
      String newline = System.getProperty( "line.separator" );
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + newline + newline + info.getSongTitle() : item.title;
      shoutcastText = getString( info.streamStatus != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline
          + getString( R.string.metadata_current_listeners,
              Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) + newline
          + getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) + newline
          + getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) + newline
          + getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) );
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Records the pending request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, through a
   * confirm dialog first when the platform asks for a rationale; onRequestPermissionsResult
   * finishes with the same code. When the permission is already held the sound is set at once and
   * the pending state cleared.
   */
  private void requestStoragePermission( int permissionCode, int trackIndex ) {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: // Yes
                    // The stored code is used because this click arrives after the method has
                    // returned.
                    ActivityCompat.requestPermissions(Audio194590.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
                    break;

                  // The cancel button goes through this same listener, so it also drops the
                  // request.
                  default: // No
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            permissionCode);
      }

      return;
    }

    switch ( permissionCode ) {
      case 1: {
        setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
        break;
      }

      case 2: {
        setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
        break;
      }

      case 3: {
        setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
        break;
      }
    }

    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need in a confirm dialog and on OK opens the system write-settings page for this
   * package with request code 50; onActivityResult continues with the stored pending request.
   */
  private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
    pendingPermissionCode = permissionCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: // Yes
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                startActivityForResult(intent, 50);
                break;

              default: // No
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index holds an item,
   * the item is not a live stream, and for ringtones that a phone radio exists; each failure shows
   * a toast naming its cause. On success SetRingtoneService gets the item, the playlist folder and
   * the kind.
   */
  private void setRingtone( int trackIndex, int ringtoneType ) {
    if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
      if ( playlist != null ) {
        AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
        if ( item != null ) {
          if ( item.type.isLiveStream() ) {
            Toast.makeText( this,
                getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
            return;
          }

          // Notification and alarm sounds may still be set on a device without telephony.
          if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
          }

          Intent intent = new Intent( this, SetRingtoneService.class );
          intent.putExtra( "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item );
          intent.putExtra( "com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
          intent.putExtra( "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
          startService( intent );
          return;
        }

        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        return;
      }

      Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      return;
    }

    Toast.makeText( this,
        getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ),
        Toast.LENGTH_LONG ).show();
  }

  /**
   * Maps the three RingtoneManager kinds used here to display names for the toasts; any other
   * value throws IllegalArgumentException.
   */
  private String getSoundTypeName( int ringtoneType ) {
    int resId;
    switch ( ringtoneType ) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
    }
    return getString( resId );
  }

  private void showToast( String text ) {
    // Null or empty text shows nothing.
    if ( text != null && text.length() > 0 ) {
      if ( toast == null ) {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      }

      if ( toast != null ) {
        toast.setText( text );
        toast.show();
      }
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text can still be saved and
   * restored.
   */
  private void setTrackTitle( String text ) {
    statusText = text;
    if ( trackTitleView == null ) {
      trackTitleView = ( TextView ) findViewById( R.id.track_title );
    }

    if ( trackTitleView != null ) {
      trackTitleView.setText( text );
    }
  }

  private void setTimeCurrent(String time) {
    if ( timeCurrentView == null ) {
      timeCurrentView = (TextView) findViewById( R.id.time_current );
    }

    if ( timeCurrentView != null ) {
      timeCurrentView.setText( time );
    }
  }

  private void setTimeTotal(String time) {
    if ( timeTotalView == null ) {
      timeTotalView = (TextView) findViewById( R.id.time_total );
    }

    if ( timeTotalView != null ) {
      timeTotalView.setText( time );
    }
  }

  /**
   * Shows exactly one of play or pause: pause only when playing is true and the service plays this
   * playlist, play otherwise. For example playing true while the service plays another list still
   * shows play.
   */
  private void updatePlayPauseVisibility(boolean playing) {
    int visibility = View.GONE;

    playing = playing && isPlayingCurrentPlaylist();

    if ( playButton == null ) {
      playButton = (ImageButton) findViewById( R.id.play );
    }

    if ( playButton != null ) {
      if ( playing ) {
        visibility = View.GONE;
      } else {
        visibility = View.VISIBLE;
      }

      playButton.setVisibility( visibility );
    }

    if ( pauseButton == null ) {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }

    if ( pauseButton != null ) {
      if ( playing ) {
        visibility = View.VISIBLE;
      } else {
        visibility = View.GONE;
      }

      pauseButton.setVisibility( visibility );
    }
  }

  /**
   * Asks the playlist manager to load Audio194590_playlist.json if it is no older than maxAge
   * milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * triggers expandPlaylist.
   */
  private void loadPlaylist( long maxAge ) {
    Intent intent = new Intent(
        "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.action.LOAD", null,
        this, Audio194590_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194590_playlist.json");
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.action.SAVE", null,
        this, Audio194590_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194590_playlist.json");

    // The list is handed over through the manager's static current playlist before the SAVE intent
    // is sent, since the intent carries only the file name.
    Audio194590_PlaylistManager.setCurrentPlaylist( playlist );
    startService(intent);
  }

  /**
   * Seeds the manager with an expander-built playlist carrying the folder, modes and id, and
   * passes the resource ids of the track arrays so the manager can build the entries;
   * SAVE_AFTER_EXPANDING makes it also write the file. The refresh spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
        Audio194590_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
    expander.folder = "Audio194590/playlist_662325_661033_194590";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio194590_PlaylistManager.setCurrentPlaylist( expander.build() );
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio194590_track_files);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio194590_track_titles);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio194590_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio194590_track_types);
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
        "Audio194590_playlist.json");
    intent.putExtra(
        "com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshAction();
  }

  /**
   * Attaches or updates the adapter, scrolls back to the saved position, then carries out a
   * pending auto-play once both a playlist and a service exist.
   */
  private void updateList() {
    if ( recyclerView == null ) {
      return;
    }

    if ( recyclerView.getAdapter() == null) {
      recyclerView.setAdapter( new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio194590 ) );
    } else {
      PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
      if ( adapter != null ) {
        adapter.setPlaylist( playlist );
      }
    }

    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
    if ( prefs != null ) {
      // The position comes from saveListIndex and defaults to the first row.
      int index = prefs.getInt( "listIndex", 0 );
      if ( layoutManager != null ) {
        layoutManager.scrollToPosition( index );
      }
    }

    if ( playlist == null || audioService == null ) {
      return;
    }

    if ( autoPlayTrack >= 0 ) {
      boolean updated = playlist.isSameAs( audioService.getPlaylist() );
      // Auto-play runs only when the service is stopped, or paused on a different list; for
      // example autoPlayTrack 3 with the service paused on this same list leaves it paused and
      // just clears the request.
      if ( audioService.isStopped() || ( audioService.isPaused() && !updated ) ) {
        playTrack( autoPlayTrack );
      }
      autoPlayTrack = -1;
    } else if ( startPlaylistOnLoad ) {
      boolean updated = playlist.isSameAs( audioService.getPlaylist() );
      if ( audioService.isStopped() || ( audioService.isPaused() && !updated ) ) {
        playTrack(0);
      }
    } else {
      return;
    }

    startPlaylistOnLoad = false;
  }

  private SharedPreferences getPrefs() {
    // Mode settings live in this named preferences file, while saveListIndex and updateList use
    // the activity's own getPreferences file.
    return getSharedPreferences( "com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE );
  }

  /**
   * The stored REPEAT_MODE name wins, defaulting to OFF when nothing is stored; the playlist,
   * service and OFF fallbacks below apply only if no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if ( prefs != null ) {
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String storedValue = prefs.getString( "REPEAT_MODE", defaultValue );
      repeatMode = Playlist.RepeatMode.valueOf( storedValue );
    }

    if ( repeatMode == null ) {
      if ( playlist != null ) {
        repeatMode = playlist.repeatMode;
      } else if ( audioService != null ) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Applies the mode to the service and the shown playlist, updates the icon, stores it with a
   * synchronous commit and toasts the text when given; menu paths pass null to skip the toast.
   */
  private void setRepeatMode( Playlist.RepeatMode mode, String toastText ) {
    if ( audioService != null ) {
      audioService.setRepeatMode( mode );
    }

    if ( playlist != null ) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon( mode );

    SharedPreferences prefs = getPrefs();
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString( "REPEAT_MODE", mode.name() );
        editor.commit();
      }
    }

    if ( toastText != null && toastText.length() > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active tint.
   */
  private void updateRepeatIcon( Playlist.RepeatMode mode ) {
    ImageView imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
    if ( imageView != null ) {
      int color = inactiveColor;

      switch ( mode ) {
        case OFF: {
          imageView.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

          break;
        }

        case ONE_TRACK: {
          imageView.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );

          color = activeColor;
          break;
        }

        case ALL_TRACKS: {
          imageView.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

          imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );

          color = activeColor;
          break;
        }

        default: {
          imageView.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          break;
        }
      }

      // This last filter sets the tint for every mode.
      imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * Same lookup order as getRepeatMode: the stored PLAYLIST_MODE name wins, defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if ( prefs != null ) {
      String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
      String storedValue = prefs.getString( "PLAYLIST_MODE", defaultValue );
      shuffleMode = Playlist.ShuffleMode.valueOf( storedValue );
    }

    if ( shuffleMode == null ) {
      if ( playlist != null ) {
        shuffleMode = playlist.shuffleMode;
      } else if ( audioService != null ) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Sets the mode on the shown playlist and reshuffles it when turning shuffle on, then does the
   * same for the service queue, which is reshuffled only when hasSameOrder reports a different
   * order from the shown list or there is no shown list.
   */
  private void setShuffleMode( Playlist.ShuffleMode mode, String toastText ) {
    if ( playlist != null ) {
      playlist.shuffleMode = mode;
      if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
        playlist.shuffle();
      }
    }

    Playlist serviceQueue = ( audioService != null ) ? audioService.getPlaylist() : null;
    if ( serviceQueue != null ) {
      serviceQueue.shuffleMode = mode;
      if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
        boolean playingNewList = ( playlist != null ) ? !serviceQueue.hasSameOrder( playlist ) : true;
        if ( playingNewList ) {
          serviceQueue.shuffle();
        }
      }
    }

    updateShuffleIcon( mode );

    SharedPreferences prefs = getPrefs();
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString( "PLAYLIST_MODE", mode.name() );
        editor.commit();
      }
    }

    if ( toastText != null && toastText.length() > 0 ) {
      showToast( toastText );
    }
  }

  /**
   * SEQUENTIAL sets the shuffle icon with the inactive tint, SHUFFLE keeps the current image with
   * the active tint, and any other mode gets the icon with the inactive tint.
   */
  private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
    ImageButton imageButton = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if ( imageButton != null ) {
      int color = inactiveColor;
      switch ( mode ) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          break;
        }

        case SHUFFLE: {
          color = activeColor;
          break;
        }

        default: {
          imageButton.setImageDrawable(
              getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
          return;
        }
      }
      imageButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }
  }

  /**
   * Puts whatever of album, artist and year exist in parentheses after the title, appends the uri
   * when the item allows sharing it, and wraps the result in listening_to. For example title T
   * with artist A and year Y but no album gives T (A, Y).
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if ( item != null ) {
      String title = item.title;
      if ( title != null && title.length() > 0 ) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean haveAlbum = ( album != null ) && album.length() > 0;
        boolean haveArtist = ( artist != null ) && artist.length() > 0;
        boolean haveYear = ( year != null ) && year.length() > 0;
        if ( haveAlbum || haveArtist || haveYear ) {
          shareText = title + " (";
          if ( haveAlbum ) {
            shareText += album;
            if ( haveArtist ) {
              shareText += ", " + artist;
            }
            if ( haveYear ) {
              shareText += ", " + year;
            }
          } else if ( haveArtist ) {
            shareText += artist;
            if ( haveYear ) {
              shareText += ", " + year;
            }
          } else if ( haveYear ) {
            shareText += year;
          }
          shareText += ")";
        } else {
          shareText = title;
        }

        if ( item.isUriShareable() ) {
          if ( shareText.length() > 0 ) {
            shareText += " ";
          }
          shareText += item.uri;
        }
      } else {
        // Without a title only the uri is used; a null item still yields listening_to around an
        // empty string.
        String uri = item.uri;
        if ( uri != null && uri.length() > 0 ) {
          shareText += item.uri;
        }
      }
    }

    String result = getString(R.string.listening_to, shareText);

    return result;
  }

  /**
   * Gate used across the screen: true only when the service and the shown playlist both exist and
   * isSameAs reports them as the same list, so playback of another list leaves these controls
   * idle.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null &&
        playlist != null &&
        playlist.isSameAs( audioService.getPlaylist() );
  }

  private boolean canWriteSettings() {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
      // From API 23 (M) writing system settings needs a grant the user gives on a settings page.
      return Settings.System.canWrite( this );
    } else {
      // Permission is granted by default on Android 5 and older.
      return true;
    }
  }

  /**
   * Assumes a phone radio unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing manager
   * counts as having one.
   */
  private boolean hasTelephony() {
    boolean result = true;

    TelephonyManager manager =  (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
    if ( manager != null ) {
      if ( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
        result = false;
      }
    }

    return result;
  }

  /**
   * Shows the spinner action view when the refresh item exists; otherwise sets refreshing so
   * onCreateOptionsMenu starts it once the item exists.
   */
  private void startRefreshAction() {
    boolean pending = true;

    if ( refreshMenuItem != null ) {
      MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_action_view );
      pending = false;
    }

    refreshing = pending;
  }

  private void stopRefreshAction() {
    if ( refreshMenuItem != null ) {
      MenuItemCompat.setActionView( refreshMenuItem, null );
    }
    refreshing = false;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, for updateList to scroll back to, plus
   * the playlist's playback state name and current index.
   */
  private void saveListIndex() {
    if ( layoutManager == null ) {
      return;
    }

    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if ( firstVisible == RecyclerView.NO_POSITION ) {
      firstVisible = 0;
    }

    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putInt( "listIndex", firstVisible );
        if ( playlist != null ) {
          editor.putString( "playerState", playlist.playbackState.name() );
          editor.putInt( "currentTrack", playlist.getCurrentIndex() );
        }
        editor.commit();
      }
    }
  }

  /**
   * Hands a newly loaded or expanded playlist to the service. When the service queue does not
   * match the shown list but isSameAs the new one, the playing track's index is carried over; a
   * queue that is neither makes the method return without touching the service.
   */
  private void syncServicePlaylist( Playlist newPlaylist ) {
    if ( audioService != null && newPlaylist != null ) {
      Playlist serviceQueue = audioService.getPlaylist();
      if ( serviceQueue != null ) {
        Playlist.prepare();
        if ( !serviceQueue.matches( playlist ) ) {
          if ( !serviceQueue.isSameAs( newPlaylist ) ) {
            return;
          }

          // The queue's own index is tried first; if that slot holds a different item than the one
          // playing, the item is looked up in the new list by identity and then by uri, and -1
          // leaves the new list's index unchanged.
          int index = serviceQueue.getCurrentIndex();

          // Look the playing track up again when it isn't at the same index.
          if ( index == -1 || !AudioItem.areSame( serviceQueue.getItem( index ), audioService.getCurrentItem() ) ) {
            AudioItem item = audioService.getCurrentItem();
            if ( item != null ) {
              index = newPlaylist.indexOf( item );
              if ( index == -1 ) {
                index = newPlaylist.indexOfUri( item.uri );
              }
            } else {
              index = -1;
            }
          }

          if ( newPlaylist.isValidIndex( index ) ) {
            newPlaylist.setCurrentIndex( index );
          }
        }
        // The new list takes over the service's playback state so rows draw the right status.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist( newPlaylist );
      audioService.startIndex = 0;
    }
  }

  private void updatePlaybackUi() {
    // Looked up on each call because onStop clears the reference.
    seekBar = ( SeekBar ) findViewById( R.id.seekbar );
    if ( seekBar == null ) {
      return;
    }

    // With no service or another list playing, the strip resets to a disabled bar, 0:00 times, the
    // no_track title and a visible play button.
    if ( audioService == null || !isPlayingCurrentPlaylist() ) {
      seekBar.setEnabled( false );
      seekBar.setProgress(0);
      updatePlayPauseVisibility( false );
      setTimeCurrent("0:00");
      setTimeTotal("0:00");

      setTrackTitle( getString( R.string.no_track ) );
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if ( adapter != null ) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled( true );

    if ( audioService.hasTrack() ) {
      // The bar's range is the track duration, the same units as the positions shown in the time
      // labels.
      seekBar.setMax( audioService.getDuration() );

      // The title is rewritten only when nothing meaningful is shown, so a custom status or error
      // text is kept.
      if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
        setTrackTitle( audioService.getNowPlayingText() );
      }
      int currentPosition = audioService.getPosition();
      String timeCurrent = "0:00";
      // A position or duration of -1 shows 0:00; for example a live stream with no duration shows
      // 0:00 as its total.
      if ( currentPosition != -1 ) {
        seekBar.setProgress( currentPosition );
        timeCurrent = TimeFormatter.format( currentPosition );
      } else {
        seekBar.setProgress( 0 );
      }
      setTimeCurrent( timeCurrent );

      String timeTotal = "0:00";
      int duration = audioService.getDuration();
      if ( duration != -1 ) {
        timeTotal = TimeFormatter.format( duration );
      }
      setTimeTotal( timeTotal );

      if ( audioService.isPlaying() ) {
        seekBar.postDelayed( progressUpdater, 1000L );
      }
    } else {
      seekBar.setProgress( 0 );
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only when the service plays this list; the time label follows
        // the drag in both cases.
        if ( fromUser && audioService != null ) {
          if ( isPlayingCurrentPlaylist() ) {
            audioService.seekTo(progress);
          }
          setTimeCurrent(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch( SeekBar seekBar ) {
      }

      @Override
      public final void onStopTrackingTouch( SeekBar seekBar ) {
      }
    });

    updatePlayPauseVisibility( audioService.isPlaying() );
  }

  private void stopBlinking() {
    // Leaves the elapsed-time view visible even if the blink stopped in its hidden phase.
    if ( blinker != null && timeCurrentView != null ) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ( "com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
      } else if ( "com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals( action ) ) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache entry with the files and the
   * player: pinned entries whose file is gone are unpinned, DOWNLOADED entries are pinned or reset
   * to NONE, queued items may start downloading, and PLAYING or STREAMING entries that are not the
   * current track become STOPPED. The activity field must be set before execute, since every step
   * reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio194590 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean max16Enabled = CacheSettings.isCacheEnabled();
        boolean bufferEnabled = CacheSettings.isAutoDownloadEnabled();
        AudioItem currentItem;

        if ( activity.audioService != null ) {
          boolean playlistMatches = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
          // When another list plays, the empty item matches nothing, so no row is treated as
          // current.
          currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int playlistCount = activity.playlist.size();
          for ( int itemIndex = 0; itemIndex < playlistCount && !isCancelled(); ++itemIndex ) {
            AudioItem item = activity.playlist.getItem( itemIndex );
            if ( item != null ) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs( currentItem );

              if ( activity.cacheService.isReady(uri) ) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if ( cacheItem.pinned ) {
                  // A file counts as present only when caching is enabled and the entry names a
                  // file that exists under the service's path; with caching disabled every pinned
                  // entry is unpinned.
                  boolean cacheFileExists = max16Enabled &&
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if ( !cacheFileExists ) {
                    activity.cacheService.setPinned(uri, false);
                    updated = true;
                  }
                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  boolean cacheFileExists = max16Enabled && activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if ( cacheFileExists ) {
                    activity.cacheService.setPinned(uri, true);
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }

                  updated = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when auto-download is enabled and the item
                // can be downloaded.
                if ( bufferEnabled && state == CacheItem.CacheState.QUEUED ) {
                  if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                  // A playing or streaming mark on any row other than the current track of this
                  // list is turned into STOPPED.
                  if ( !( playlistMatches && isCurrentItem ) ) {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // Make the current track's cache state match the player's state.
              if ( playlistMatches && isCurrentItem ) {
                if ( activity.audioService.isPlaying() ) {
                  CacheItem.CacheState desiredState = activity.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING :
                      CacheItem.CacheState.PLAYING;
                  activity.cacheService.updateStatus( uri, desiredState );
                  updated = true;
                } else if ( activity.audioService.isPaused() ) {
                  activity.cacheService.updateStatus(
                      uri, CacheItem.CacheState.PAUSED );
                  updated = true;
                }
              }
            }
          }
        } else {
          int length = activity.playlist.size();
          // Without a player only the pin and file checks run; entries needing no change are
          // skipped with continue, and any other ready entry counts as updated.
          for (int j = 0; j < length && !isCancelled(); ++j) {
            AudioItem item2 = activity.playlist.getItem( j );
            if ( item2 != null ) {
              String uri = item2.uri;
              if ( activity.cacheService.isReady(uri) ) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if ( cacheItem.pinned ) {
                  boolean cacheFileExists = max16Enabled &&
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if ( cacheFileExists ) {
                    continue;
                  }
                  activity.cacheService.setPinned(uri, false);
                } else {
                  if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                    continue;
                  }
                  boolean cacheFileExists = max16Enabled &&
                      activity.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                  if ( cacheFileExists ) {
                    activity.cacheService.setPinned(uri, true);
                  } else {
                    activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                updated = true;
              }
            }
          }
        }
      } else {
        if ( activity.playlist != null ) {
          AudioCacheService audioCacheService = activity.cacheService;
        }
      }

      return new Boolean( updated );
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = ( Boolean ) result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if ( !isCancelled() && updated && activity.recyclerView != null ) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles the playlist manager's results: LOADED and EXPANDED replace the shown playlist with
   * the manager's current one, reapply the stored modes, sync the service and redraw; NOT_LOADED
   * falls back to expanding; an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
        // Decided before the swap: true when a service exists and either has no queue or has one
        // that isSameAs the list shown until now.
        boolean serviceUpToDate = true;
        if ( audioService == null
            || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) ) {
          serviceUpToDate = false;
        }
        Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
        Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

        Playlist pl = Audio194590_PlaylistManager.getCurrentPlaylist();
        if ( pl != null ) {
          playlist = pl;
          playlist.repeatMode = defaultRepeatMode;
          playlist.shuffleMode = defaultShuffleMode;

          syncServicePlaylist( playlist );

          updateList();
          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );
          // The loaded list is written back through the manager after it has been adopted.
          savePlaylist();

          // A service that was already following this screen is given the new list directly.
          if ( serviceUpToDate ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }

          updatePlaybackUi();

          if ( audioService != null && isPlayingCurrentPlaylist() ) {
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
              if ( blinker != null ) {
                blinker.start();
              }
            }
          }
        }
      } else if ( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
        // No usable saved file, so the list is rebuilt from the resources.
        expandPlaylist();
      } else if ( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
        boolean serviceUpToDate = true;
        if ( audioService == null
            || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) ) {
          serviceUpToDate = false;
        }
        Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
        Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

        Playlist pl = Audio194590_PlaylistManager.getCurrentPlaylist();
        if ( pl != null ) {
          playlist = pl;
          playlist.repeatMode = defaultRepeatMode;
          playlist.shuffleMode = defaultShuffleMode;

          syncServicePlaylist( playlist );

          updateList();
          updateShuffleIcon( getShuffleMode() );
          updateRepeatIcon( getRepeatMode() );

          if ( serviceUpToDate ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAction();
      } else if ( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
      } else if ( "com.mivorio.dev661033.app662325.Audio194590.PlaylistManager.broadcast.ERROR".equals( action ) ) {
        String name = intent.getStringExtra(
            "com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS" );
        if (name != null) {
          // The status name maps to PlaylistStatus; only ERROR_EXPANDING changes the screen.
          PlaylistStatus status = PlaylistStatus.valueOf( name );

          switch ( status ) {
            case ERROR_EXPANDING: {
              stopRefreshAction();
              break;
            }
            case ERROR_LOADING:
            case ERROR_SAVING: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays the shown playlist. STATE_CHANGED adjusts the
   * buttons, blinking and progress for the new state and redraws the rows; POSITION_CHANGED moves
   * the bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String now, extra;
      String strState;
      String action = intent.getAction();
      boolean isPlaying = isPlayingCurrentPlaylist();
      if ( !isPlaying ) {
        return;
      }
      if ( "com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals( action ) ) {
        strState = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
        intent.getIntExtra( "com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0 );

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( strState );
        switch ( state ) {
          // Preparing shows pause at once and resets the progress, with the title from the
          // service.
          case Preparing: {
            if ( audioService != null ) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            updatePlayPauseVisibility(false);
            stopBlinking();

            // A stopped player clears the title unless it already shows the no_track placeholder.
            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // updatePlaybackUi restarts the progress updater and refreshes title and times for the
            // new track.
            updatePlaybackUi();
            updatePlayPauseVisibility(true);
            stopBlinking();
            break;
          }
          case Paused: {
            // Paused shows play and makes the elapsed time blink until playback resumes or stops.
            updatePlayPauseVisibility(false);
            if ( blinker != null ) {
              blinker.start();
            }
            break;
          }
          default: {
            break;
          }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
        if ( seekBar != null ) {
          // A missing position extra moves the bar to 0.
          int position = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
          seekBar.setProgress( position );
          setTimeCurrent( TimeFormatter.format( position ) );
        }
      } else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        now = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");

        if ( now != null && now.length() != 0 ) {
          // A stopped player clears a title that is still shown.
          if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
            now = "";
          }
        } else {
          // An empty or missing text shows the no_track placeholder.
          now = getString( R.string.no_track );
        }
        setTrackTitle( now );
      } else if ( "com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals( action ) ) {
      } else {
        if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
          extra = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
          if ( extra != null ) {
            // Error messages replace the title; a missing message leaves it as it is.
            setTrackTitle( extra );
          }
        }
      }
    }
  }

  private static String getEventName() {
    // Lower-cases Audio and appends _event, giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one click listener, which tells them apart by which (BUTTON_POSITIVE or
    // BUTTON_NEGATIVE); dismissing without a button goes to cancelListener.
    AlertDialog dlg =
        new AlertDialog.Builder(this)
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create();
    dlg.show();
  }

  /**
   * Content view of info dialog 2, set in onCreateDialog and read when preparing and saving.
   */
  private View trackInfoView;

  // Track info shown in the dialog; kept so that it survives a rotation.
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null while progress dialog 3 is pending, and saved
   * as a Parcelable so the fetch can restart after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch task; cleared when its result arrives, on cancel and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * True while info dialog 2 is meant to be shown; saved so the dialog contents and scroll offset
   * come back after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Last live-stream uri whose page produced no info; isNewHtml skips refetching it, it is saved
   * across recreation, and volatile makes a write from one thread visible to others.
   */
  volatile String lastErrorHtml;

}
