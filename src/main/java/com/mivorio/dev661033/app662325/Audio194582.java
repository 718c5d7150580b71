/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService handles downloads and cached copies. The playlist is either built straight
 * from resource arrays in onCreate, or requested from Audio194582_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field and hand it to the
 * service. onStart binds both services and registers three local receivers, and onStop undoes each
 * step so the next onStart starts fresh. Most UI updates check isPlayingPlaylist first, so the
 * controls only follow the service while it holds this screen's playlist. Setting a ringtone can
 * pass through a write-settings screen and a storage permission prompt, with pendingRingtoneType
 * and pendingTrackIndex carrying the request between those callbacks.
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

import com.mivorio.dev661033.app662325.AudioService.PlaybackState;
import com.mivorio.dev661033.app662325.Playlist.RepeatMode;
import com.mivorio.dev661033.app662325.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio194582 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

   /**
    * Lowercases "Audio" and appends "_event", so this always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Name of the shared preferences file that getPlayerPrefs opens; the repeat and shuffle modes
    * persist here rather than in the activity's own getPreferences file.
    */
   private final static String PREFS_NAME = "com.mivorio.dev661033.app662325.AudioActivity";
   /**
    * Key that stores RepeatMode.name(); getRepeatMode converts it back with valueOf, so only enum
    * constant names may be written under it.
    */
   private final static String REPEAT_MODE = "REPEAT_MODE";
   /**
    * Key that stores ShuffleMode.name(); the same valueOf round trip applies as for REPEAT_MODE.
    */
   private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
   
   /**
    * File name given to the playlist manager for load, save and expand intents, and for the reload
    * PendingIntent built in the download-and-play action.
    */
   private final static String PLAYLIST_FILENAME = "Audio194582_playlist.json";
   /**
    * Asset folder set on every PlaylistExpander, and the prefix used to open asset files for track
    * info when the playlist has no folder.
    */
   private final static String PLAYLIST_FOLDER_NAME = "Audio194582/playlist_662325_661033_194582";
   /**
    * Dialog ids for the legacy showDialog API; onCreateDialog builds these dialogs and
    * onPrepareDialog fills them each time they are shown.
    */
   private final static int DIALOG_SHOW_TRACK_INFO = 2;
   private final static int DIALOG_GET_TRACK_INFO = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume a
    * pending ringtone request.
    */
   private final static int REQUEST_WRITE_SETTINGS = 50;
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed as the maximum playlist age when loading
    * the saved playlist.
    */
   private final static long DEFAULT_EXPIRATION_MSEC = 86400000L;
   private static boolean isFirstLaunch = true;

   /**
    * Static, so every instance of this activity shares one helper; shouldShowAds asks it on each
    * call.
    */
   private static MivorioActivity.ActivityHelper adGate = new MivorioActivity.ActivityHelper();

   @Override
   protected final boolean shouldShowAds() {
      return adGate.isEnabled(this, "none");
   }

   /**
    * The three receivers are non-null only between registration in onStart and unregistration in
    * onStop; onStart's null checks stop a second registration of the same kind.
    */
   private AudioServiceReceiver serviceReceiver ;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   // Default colors
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * Set only by applyToolbarColors when it gets a primary color other than -1.
    */
   private int controlsBackgroundColor;

   // Audio service
   private AudioService audioService;
   /**
    * Non-null from onServiceConnected onward; several context menu actions act on it directly when
    * bound and fall back to startService intents when it is null.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * serviceBound is true between onServiceConnected and onStop or a disconnect; bindRequested
    * stops onStart or playTrack from binding again while a bind is still waiting to connect.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Dropped when the cache service disconnects.
    */
   private CacheCallbacks pendingCacheRequest;
   /**
    * Cancelled and cleared in onStop so a sync never outlives the bound cache service.
    */
   private CacheSyncTask cacheSyncTask;

   // UI elements
   private TextView trackTitleView;

   protected RecyclerView trackList;
   protected LinearLayoutManager listLayoutManager;
   /**
    * Passed to TitleFormatter.format to build fallback share text when a track yields no
    * description.
    */
   int selectedIndex = -1;

   /**
    * Held only while the refresh item stays in the options menu; null means showRefreshAction can
    * only record the request.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
    * replays it, and it is kept across recreation through the saved state.
    */
   private boolean progressRequested;

   /**
    * Mirrors the last text passed to setTrackTitle; callers compare it with R.string.no_track to
    * decide whether a real title is already showing, and it is restored in onCreate.
    */
   private String statusText;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private ImageButton playButton;

   private ImageButton pauseButton;

   /**
    * These flags decide which context-menu entries onCreateItemMenu adds; onContextItemSelected
    * checks the same flags again before acting.
    */
   private boolean ringtoneOptionEnabled = false;
   private boolean notificationOptionEnabled = false;
   private boolean alarmOptionEnabled = false;
   private boolean shareContextEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * refreshNeeded keeps the refresh item in the options menu; playlistExpandable means the
    * playlist comes through the playlist manager rather than straight from resources.
    */
   private boolean refreshNeeded;
   private boolean playlistExpandable;

   // Track info dialog
   private View trackInfoView;
   /**
    * The track-info fields below hold the dialog's contents so onSaveInstanceState can store them
    * and onCreate can restore them when the activity is recreated with the dialog open.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being looked up; it is non-null while the progress dialog is up and is
    * saved so a lookup can restart after recreation.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running lookup task; dialog cancel and onDestroy cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Last URL whose metadata fetch failed with code -1 or -3; isNewHtml compares against it so a
    * live stream that failed that way is not fetched again.
    */
   volatile String lastBadHtml;

   // Auto play
   private int autoPlayTrackIndex = -1;

   // Pending operations if we get permission
   private final static int REQUEST_SET_RINGTONE = 1;
   /**
    * Values 1, 2 and 3 serve both as the pending sound type and as permission request codes, so
    * onRequestPermissionsResult can switch on the request code alone.
    */
   private final static int REQUEST_SET_NOTIFICATION = 2;
   private final static int REQUEST_SET_ALARM = 3;
   /**
    * Hold a ringtone request across confirm dialogs, the settings screen and the permission
    * prompt; every finishing path resets them to -1.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   /**
    * When true, track 0 is played once both the service and the playlist exist; onServiceConnected
    * and refreshList clear it after use.
    */
   private boolean pendingFirstTrack;

   // Current state of player
   private Playlist playlist;
   /**
    * Re-read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast object is reused by showToast, which changes its text each time instead of making a
    * new toast per message.
    */
   private Toast toast = null;

   /**
    * Created with the thread that builds the activity, so runnables posted from lookup callbacks
    * run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Display rotation captured in onCreate.
    */
   private int initialRotation = -1;

   /**
    * Flipped on every blink tick to alternate the time text between visible and invisible.
    */
   private boolean progressVisible = false;

   // Toggles the visibility of the current time while paused
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick applies the current flag and then inverts it; starting from false, the first
         // tick hides the time and the second shows it again.
         if (currentTimeView != null) {
            if (progressVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            progressVisible = !progressVisible;
         }
      }
   });

   /**
    * Polls the service once per second for the position; seekBar.postDelayed re-queues it only
    * while the service is still playing, so it ends by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            int seekPos = audioService.getPosition();
            // A position of -1 means the service has no position yet, so the text shows "0:00".
            if (seekPos != -1) {
               seekBar.setProgress(seekPos);
               setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else {
               seekBar.setProgress(seekPos);
               setCurrentTimeText("0:00");
            }
            // updateControls posts this runnable again whenever it sees playback, which restarts
            // polling after a pause.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         }
      }
   };

   // Handle connection to the service
   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName arg0, IBinder binder) {

         // Save a link to the service
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

         // Update the UI to reflect the service state
         serviceBound = true;
         // Runs before the playlist is reconciled, so the controls first reflect whatever the
         // service is already doing.
         updateControls();

         if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == PlaybackState.Paused) {
               startBlinking();
            }
         }

         // Reconciles the two playlists: when the service holds a non-empty playlist that isSameAs
         // this one, the activity adopts the service's instance so its index and state are kept;
         // when the service's playlist is null or empty, this screen's playlist is pushed to the
         // service; a different non-empty playlist is left untouched.
         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null && p.size() != 0) {
               if (playlist.isSameAs(p)) {
                  playlist = p;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(p);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            // A requested autoplay index wins over pendingFirstTrack; both are cleared so neither
            // fires again on a later reconnect.
            if (autoPlayTrackIndex >= 0) {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               pendingFirstTrack = false;
            }
            else if (pendingFirstTrack) {
               playTrack(0);
               pendingFirstTrack = false;
            }
         }
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName arg0, IBinder binder) {

         // Save a link to the service
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preload("Audio194582_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         // A request queued for the cache service cannot be served after a disconnect, so it is
         // dropped.
         pendingCacheRequest = null;
      }
   };

   @Override
   protected final void applyToolbarColors(int primaryColor, int titleTextColor) {

      // A primaryColor of -1 leaves the controls background unchanged; the title text color is
      // always passed on to applyThemeColors.
      if (primaryColor != -1) {
         controlsBackgroundColor = primaryColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         // The null check covers layouts where no LinearLayout carries this id.
         if (controls != null) {
            controls.setBackgroundColor(controlsBackgroundColor);
         }
      }
      applyThemeColors(titleTextColor);
   }

   @Override
   public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
      // Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm,
      // 4 share) and its item id for the track index; onContextItemSelected decodes both.
      if (playlist != null && playlist.isValidIndex(itemIndex)) {
         AudioItem item = playlist.getItem(itemIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            // Without an item there is nothing to describe, so the menu gets a generic header and
            // no track-info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, matching the check setSoundFromTrack makes
         // before setting a ringtone.
         if (ringtoneOptionEnabled  && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationOptionEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmOptionEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareContextEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio194582_activity_title);
   }

   @Override
   public final void onItemClick(int itemIndex) {
      // Negative indexes, such as a click with no adapter position, are ignored.
      if (itemIndex < 0) {
         return;
      }

      playTrack(itemIndex);

      getEventName();
      getString(R.string.Audio194582_activity_title);
   }

   /**
    * Handle audio-specific intents from the service
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // Broadcasts are dropped unless the service is playing this screen's playlist, so another
         // screen's playback cannot change these controls.
         if (!isPlayingPlaylist()) {
            return;
         }
         if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
            intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
            // The STATE extra must be present and hold a PlaybackState constant name; otherwise
            // valueOf throws.
            switch (PlaybackState.valueOf(stateText)) {

               // While preparing, the title comes from the service, the pause button is shown and
               // the progress resets to zero.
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

               case Stopped:
                  // onStop clears seekBar, so a Stopped broadcast that arrives afterwards looks
                  // the view up again before resetting it.
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is blanked only when it shows something other than the no-track
                  // text; a title already saying no track is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // updateControls reads the new duration and posts progressRunnable, which
                  // restarts the once-per-second position updates.
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  // Blinking the elapsed time marks the paused state.
                  startBlinking();
                  break;

               default:
                  break;

            }
            
            // Every state change redraws the rows so any playing or paused markers in the list
            // follow the service.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position uses the same units as the seek bar maximum, which updateControls
               // sets from getDuration, and as TimeFormatter.format.
               int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
            // A null or empty text becomes the no-track string; a non-empty text is blanked when
            // the service is stopped and the title already shows something other than no track.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            }
            else {
               if (audioService != null) {
                  PlaybackState state = audioService.getState();
                  if (state == PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                     }
                  }
               }
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {

         }
         else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
            // A broadcast error with no message leaves the title unchanged.
            if (error != null) {
               setTrackTitle(error);
            }
         }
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

         String action = intent.getAction();
         if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         if ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, because isSameAs has to compare the
            // service's playlist with the old local one; true also when the service has no
            // playlist.
            boolean replaceTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // Modes come from preferences, so a freshly loaded playlist takes the user's saved
            // shuffle and repeat settings instead of whatever was stored with it.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio194582_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncPlaylist runs before refreshList so the current index already points at the
               // service's playing item when the rows are drawn.
               syncPlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // The loaded playlist is saved back through the manager; the expanded case below
               // does not save here because expandPlaylist already asked the manager to save after
               // expanding.
               savePlaylist();
               if (replaceTracks) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateControls();

               if (audioService != null && isPlayingPlaylist()) {
                  if (audioService.getState() == PlaybackState.Paused) {
                     startBlinking();
                  }
               }
            }
         }
         else if ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean replaceTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio194582_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylist(playlist);
               refreshList();
               updateModeIndicators();
               if (replaceTracks) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The refresh spinner stops whether or not an expanded playlist came back.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         }
         else if ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING changes
               // the UI, by stopping the refresh spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   private String getSoundTypeName(int soundType) {
      // Maps the three RingtoneManager types to display names; any other value throws, so callers
      // may pass only those three.
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
   }

   /**
    * Needs mounted external storage; then refuses live streams, and refuses ringtones on devices
    * without telephony; otherwise it starts SetRingtoneService with the item, the playlist folder
    * and the type, and SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR
    * actions.
    */
   private void setSoundFromTrack(int itemIndex, int soundType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
               Toast.LENGTH_LONG).show();
      }
   }

   private void requestStorageAndSet(int type, int trackIndex) {
      // The request is stored before asking, because the permission result arrives later in
      // onRequestPermissionsResult, which reads the track index from these fields.
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, the confirm dialog explains first; OK
         // starts the real permission prompt, while Cancel, another button or dismissal drops the
         // pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingRingtoneType = -1;
                              pendingTrackIndex = -1;
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              // The request code is the pending type (1, 2 or 3), so the result
                              // callback knows which sound to set.
                              ActivityCompat.requestPermissions(Audio194582.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                              break;
                           default:
                              pendingRingtoneType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // Permission is already held, so the sound is set at once; a type outside 1 to 3 does
         // nothing, but the pending fields are still cleared.
         switch (type) {
            case REQUEST_SET_RINGTONE:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SET_NOTIFICATION:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_SET_ALARM:
               setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   private void requestWriteSettings(int type, int trackIndex) {
      pendingRingtoneType = type;
      pendingTrackIndex = trackIndex;
      // Asks before sending the user to the system write-settings screen; OK launches it with
      // REQUEST_WRITE_SETTINGS, and every other outcome clears the pending request.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this package's own entry in the write-settings screen.
                        grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
                        startActivityForResult(grantPermissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23; on older releases the permission was granted
      // at install, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
      // Wi-Fi-only tablet, returns false.
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // On return from the settings screen, a granted permission continues the stored request with
      // the storage permission step; if it was refused, the request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
               requestStorageAndSet(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // The item id carries the track index that onCreateItemMenu stored, and -1 marks entries
      // this activity did not add.
      int itemIndex = item.getItemId();
      if (itemIndex == -1) {
         return super.onContextItemSelected(item);
      }
      AudioItem item2;
      switch (item.getGroupId()) {

         // Track info
         case 6:
            if (playlist != null) {
               // The item is stored before showDialog, because onPrepareDialog reads
               // pendingTrackInfoItem to choose and start the lookup.
               item2 = playlist.getItem(itemIndex);
               if (item2 != null) {
                  item2.type.isLiveStream();
                  pendingTrackInfoItem = item2;
                  showDialog(DIALOG_GET_TRACK_INFO);
               }
            }
            return true;

         // Set ringtone
         case 1:
            if (ringtoneOptionEnabled) {
               // Write-settings access is checked first and storage second; for example, a
               // ringtone on API 23 without write access goes through requestWriteSettings(1, i),
               // the settings screen, onActivityResult, requestStorageAndSet(1, i), the permission
               // prompt and onRequestPermissionsResult(1), and ends in setSoundFromTrack(i,
               // TYPE_RINGTONE).
               if (canWriteSettings()) {
                  requestStorageAndSet(REQUEST_SET_RINGTONE, itemIndex);
               }
               else {
                  requestWriteSettings(REQUEST_SET_RINGTONE, itemIndex);
               }
            }
            return true;

         // Set notification sound
         case 2:
            if (notificationOptionEnabled) {
               if (canWriteSettings()) {
                  requestStorageAndSet(REQUEST_SET_NOTIFICATION, itemIndex);
               }
               else {
                  requestWriteSettings(REQUEST_SET_NOTIFICATION, itemIndex);
               }
            }
            return true;

         // Set alarm sound
         case 3:
            if (alarmOptionEnabled) {
               if (canWriteSettings()) {
                  requestStorageAndSet(REQUEST_SET_ALARM, itemIndex);
               }
               else {
                  requestWriteSettings(REQUEST_SET_ALARM, itemIndex);
               }
            }
            return true;

         // Share
         case 4:
            if (shareContextEnabled) {
               String description;
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemIndex);
                  if (audioItem != null) {
                     description = describeItem(audioItem);
                     // An empty description is replaced with a title from TitleFormatter for
                     // selectedIndex before the text is shared.
                     if (description.length() == 0) {
                        description = getString(R.string.listening_to,
                              TitleFormatter.format(this, selectedIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                  }
                  else {
                     Toast.makeText(Audio194582.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(Audio194582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;

         // Play track or resume from pause
         case 15:
         case 14:
            // Groups 14 and 15 both play the track, which also resumes it when it is paused.
            playTrack(itemIndex);
            getEventName();
            getString(R.string.Audio194582_activity_title);
            return true;

         // Download and play
         case 11:
            if (playlist != null && (item2 = playlist.getItem(itemIndex)) != null &&
                  item2.isDownloadable() && !item2.type.isLiveStream()) {
               // Builds an AudioService PLAY intent wrapped in a PendingIntent and hands it to the
               // cache service, to run after the download; the intent carries the track index,
               // playlist id, manager action prefix, optional title and a second PendingIntent
               // that reloads the playlist file.
               int requestCode = IdGenerator.next();
               Playlist pl = playlist;
               String title = item2.title;
               Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemIndex);
               playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
               if (pl != null) {
                  playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", pl.id);
               }
               playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio194582_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
               }
               Intent loadIntent = Audio194582_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
               playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               // Each PendingIntent gets its own request code from IdGenerator.next(), so Android
               // does not merge it with an earlier PendingIntent for an equal intent.
               PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                        playIntent, 0);
               if (pendingIntent != null) {
                  // With the cache service bound the download starts directly; otherwise a
                  // DOWNLOAD intent with AUTOPLAY true starts the cache service and passes the
                  // play PendingIntent along.
                  if (cacheService != null) {
                     cacheService.download(item2.uri, false, true, pendingIntent);
                  }
                  else {
                     Intent cacheIntent =
                           new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                     cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(cacheIntent);
                  }

                  getEventName();
                  getString(R.string.Audio194582_activity_title);
               }
               else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            return true;

         // Download
         case 12:
            // Download only: live streams and items that are not downloadable are skipped, and
            // AUTOPLAY false means nothing plays afterwards.
            if (playlist != null && (item2 = playlist.getItem(itemIndex)) != null &&
                  item2.isDownloadable() && !item2.type.isLiveStream()) {
               if (cacheService != null) {
                  cacheService.downloadFile(item2.uri);
               }
               else {
                  Intent cacheIntent =
                        new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                  cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                  startService(cacheIntent);
               }
            }
            return true;

         case 13:
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // startService fallback.
            if (playlist != null && cacheService != null && (item2 = playlist.getItem(itemIndex)) != null) {
               cacheService.cancelDownload(item2.uri);
            }
            return true;
            
         // Pause
         case 16:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row does nothing.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;

         // Stop
         case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            return true;
            
         // Rewind to the start
         case 18:
            // For the playing track the service seeks to 0 and the saved cache progress is reset;
            // for any other track only the saved progress is reset, which needs the bound cache
            // service.
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                  }
                  changed = true;
               }
               else if (cacheService != null) {
                  cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                  changed = true;
               }
               // Rows are redrawn only if a position was actually reset.
               if (changed) {
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;

         // Delete the cached file
         case 19:
            // Deletes through the bound cache service, or through a DELETE intent that starts it
            // when it is not bound.
            if (playlist != null &&
                  (item2 = playlist.getItem(itemIndex)) != null) {
               if (cacheService != null) {
                  cacheService.deleteCachedFile(item2.uri);
               }
               else {
                  Intent cacheIntent =
                        new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item2.uri);
                  startService(cacheIntent);
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }
   }

   /**
    * Builds "title (artist, album, year)" using only the parts that are present, adds the URI when
    * it may be shared, and wraps the result in the listening_to string; for example title "Song",
    * artist "A" and year "1999", with no album and no shareable URI, give "Song (A, 1999)".
    */
   private String describeItem(AudioItem item) {
      String description = "";
      if (item != null && item.title != null && item.title.length() > 0) {
         description = item.title;
         String artist = item.artist;
         String album = item.album;
         String year = item.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;
         if (hasArtist || hasAlbum || hasYear) {
            description += " (";
            if (hasArtist) {
               description += artist;
               if (hasAlbum) {
                  description += ", ";
                  description += album;
               }
               if (hasYear) {
                  description += ", ";
                  description += year;
               }
            }
            else if (hasAlbum) {
               description += album;
               if (hasYear) {
                  description += ", ";
                  description += year;
               }
            }
            else if (hasYear) {
               description += year;
            }
            description += ")";
         }
         if (item.isUriShareable()) {
            if (description.length() > 0) {
               description += " ";
            }
            description += item.uri;
         }
      }
      else if (item != null && item.uri != null && item.uri.length() > 0) {
         description = item.uri;
      }
      return getString(R.string.listening_to, description);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {

      if (view == null) {
         return;
      }
      switch (view.getId()) {

         case R.id.play:
            if (audioService != null) {
               // The Play button always pushes this screen's playlist to the service first, so
               // pressing it takes over from any other playlist, and starts at the current index,
               // or 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getString(R.string.Audio194582_activity_title);
            }
            break;

         case R.id.pause:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;

         case R.id.prev:
            // While the service plays this list, previous and next are forwarded to it; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.next:
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.indicator_shuffle:
            // Shuffle toggles between two states, and setShuffleMode reshuffles the list when
            // shuffle turns on.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

         case R.id.indicator_repeat:
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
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
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setActivityTitle(R.string.Audio194582_activity_title);

      // music_controls is a ViewStub here; after inflation the id -1 means the inflated view gets
      // no id, and applyToolbarColors later looks up music_controls as a LinearLayout.
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         controls.setInflatedId(-1);
         View v = controls.inflate();
         if (v == null) {
            controls.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
      // their visibility on every state change.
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

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      trackList = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that content changes do not change the list's own size,
      // so adapter updates skip a full relayout.
      trackList.setHasFixedSize(true);
      listLayoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(listLayoutManager);

      // True when the saved state holds an item whose info lookup was still running; this makes
      // loadPlaylist below use a maximum age of 0.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key must match the one onSaveInstanceState writes, "LastBad7Html".
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null) {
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
         // Puts the saved title back on screen straight away, before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no autoplay was requested.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingFirstTrack = false;
      // When the manager is not already loading, an expandable playlist is loaded from its saved
      // file, with a one-day maximum age unless a track-info dialog is being restored, in which
      // case 0 is passed; a non-expandable playlist is built at once from the four resource
      // arrays.
      if (!Audio194582_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio194582_track_types, R.array.Audio194582_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DEFAULT_EXPIRATION_MSEC : 0L);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = PLAYLIST_FOLDER_NAME;
            expander = expander.fromResources(this, R.array.Audio194582_track_files, R.array.Audio194582_track_titles, R.array.Audio194582_track_descriptions, R.array.Audio194582_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = getClass().getName();
            // The id is the activity's class name, the same id expandPlaylist gives its expander.
            playlist = expander.build();
            refreshList();
         }
      }
      else {
         // The manager is already loading, and its broadcast will deliver the playlist; the
         // expandable flags are worked out only on first creation, since a recreated activity got
         // them from its saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio194582_track_types, R.array.Audio194582_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Audio194582_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Volume keys on this screen adjust the music stream even when nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, adLayout);

      // Remember the initial rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay may return null, in which case initialRotation stays -1.
      if (display != null) {
         initialRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the colors from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {

      // The info dialog clears showingTrackInfo on OK or cancel, so it is not restored after
      // recreation; the progress dialog's cancel stops the lookup and removes the dialog, so the
      // next showDialog builds it afresh.
      switch (id) {

         case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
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
         case DIALOG_GET_TRACK_INFO:
            final ProgressDialog infoDialog = new ProgressDialog(this);
            infoDialog.setMessage(getString(R.string.getting_track_info));
            infoDialog.setIndeterminate(true);
            infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancel acts only while a lookup task exists; once a result has arrived the
                  // task field is already null.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });
            return infoDialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is pinned to the action bar when enabled and removed from the menu
      // otherwise.
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when refreshNeeded is set; a spinner requested before the
      // menu existed (progressRequested) is applied now.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressRequested) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   @Override
   protected void onDestroy() {

      // The lookup task is cancelled so its result cannot arrive for a destroyed activity, and the
      // blinker is stopped so it stops ticking.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      progressBlinker.stop();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      String description;
      
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.refresh:

            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // when the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio194582_activity_title);

            handled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.share:
            description = "";
            // Share text comes from the service while it has a track, plus the current item's URI
            // when it may be shared; otherwise it comes from this playlist's current item; an
            // empty result falls back to TitleFormatter.
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                     !nowPlaying.equals(getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.isUriShareable()) {
                  if (description.length() > 0) {
                     description += " ";
                  }
                  description += item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem item2 = playlist.getCurrentItem();
               description = describeItem(item2);
            }
            if (description.length() == 0) {
               description = getString(R.string.listening_to,
                     TitleFormatter.format(this, selectedIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
            break;
            
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
            
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
            
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         default:
            break;
      }

      // Items not handled here go to the superclass, and its answer becomes the result.
      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
      }
      else {
         return true;
      }
      return false;
   }

   @Override
   protected void onPause() {

      super.onPause();
      
      // Saving on every pause lets refreshList restore the scroll position after the playlist is
      // rebuilt.
      saveListPosition();

      // Reset here and set to true in onRetainCustomNonConfigurationInstance.
      retainedInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {

      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_GET_TRACK_INFO) {
         // Chooses the lookup: a live stream with a new URL is fetched with HtmlFetchTask; a live
         // stream whose URL failed before shows empty stream info at once; an asset is read with
         // AssetInfoTask; anything else goes to RemoteInfoTask by URI.
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  pendingTrackInfoItem = item;
                  HtmlFetchTask.ResultCallback listener = new HtmlFetchTask.ResultCallback() {
                     @Override
                     public void onError(String url, int code) {
                        // Only codes -1 and -3 mark the URL as bad; other failures let a later
                        // request try it again.
                        if (code == -1 || code == -3) {
                           lastBadHtml = url;
                        }
                     }

                     @Override
                     public void onResult(ShoutcastInfo shoutcastInfo) {
                        // showTrackInfo posts its UI work to uiHandler, so this callback may run
                        // on any thread.
                        showTrackInfo(item, shoutcastInfo);
                     }
                  };
                  HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                  trackInfoTask = htmlTask;
                  htmlTask.execute(new String[]{item.uri});
               }
               else {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            }
            else {
               pendingTrackInfoItem = item;
               TrackInfoListener listener = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     // The progress dialog is removed before the info dialog is shown; fields with
                     // no source are emptied so nothing from an earlier track remains.
                     removeDialog(DIALOG_GET_TRACK_INFO);
                     pendingTrackInfoItem = null;
                     trackInfoTitle = item.title;
                     trackInfoArtist = info.artist;
                     trackInfoAlbum = info.album;
                     trackInfoYear = info.year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     trackInfoTask = null;
                     showDialog(DIALOG_SHOW_TRACK_INFO);
                  }
               };
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoTask = assetTask;
                  try {
                     String uri = item.uri;
                     // The asset path is folder + "/" + uri, for example
                     // "Audio194582/playlist_662325_661033_194582/a.mp3" for uri "a.mp3" with the
                     // default folder; a null or empty folder uses the uri alone.
                     String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER_NAME;
                     if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                     }
                     // openFd throws IOException when the asset cannot be opened, which goes to
                     // the catch below.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                  }
                  catch (IOException e) {
                     // Just turn off the dialog if we can't find the file
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     if (uiHandler != null) {
                        // Removal is posted so it runs after onPrepareDialog returns instead of
                        // while the same dialog is still being prepared.
                        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(DIALOG_GET_TRACK_INFO);
                           }
                        });
                     }
                  }
               }
               else {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         }
         else {
            // Nothing to look up, so turn off the dialog
            if (uiHandler != null) {
               uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               });
            }
         }
      }
      else if (id == DIALOG_SHOW_TRACK_INFO) {
         // Returns when the dialog is not meant to be showing or the view was never inflated;
         // otherwise the title is always shown, with a fallback text, and each of the five
         // sections below shows its heading, divider and text only when its value is non-empty, or
         // hides all three.
         if (!showingTrackInfo || trackInfoView == null) {
            return;
         }

         TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (text != null) {
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
         }

         View headerView = trackInfoView.findViewById(R.id.artist_heading);
         View lineView = trackInfoView.findViewById(R.id.artist_line);
         text = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headerView != null) {
               headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoArtist);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (headerView != null) {
               headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         headerView = trackInfoView.findViewById(R.id.album_heading);
         lineView = trackInfoView.findViewById(R.id.album_line);
         text = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headerView != null) {
               headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoAlbum);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (headerView != null) {
               headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         headerView = trackInfoView.findViewById(R.id.year_heading);
         lineView = trackInfoView.findViewById(R.id.year_line);
         text = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) {
               headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoYear);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (headerView != null) {
               headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
         lineView = trackInfoView.findViewById(R.id.shoutcast_line);
         text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headerView != null) {
               headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoShoutcast);
               text.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (headerView != null) {
               headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
         headerView = trackInfoView.findViewById(R.id.description_heading);
         lineView = trackInfoView.findViewById(R.id.description_line);
         text = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headerView != null) {
               headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.VISIBLE);
            }
            if (text != null) {
               text.setText(trackInfoDescription);
               text.setVisibility(View.VISIBLE);
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The restored scroll offset is posted so it is applied after the new text is
                  // laid out; before layout the scroll view has no content to scroll.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else {
            if (headerView != null) {
               headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
               lineView.setVisibility(View.GONE);
            }
            if (text != null) {
               text.setVisibility(View.GONE);
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null) {
         SubMenu shuffleMenu = shuffleMode.getSubMenu();
         if (shuffleMenu != null) {
            MenuItem trackOrOffItem;
            // Checks the radio item that matches the saved mode each time the menu opens, since
            // the mode can change through the indicator buttons as well.
            trackOrOffItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (trackOrOffItem != null) {
               trackOrOffItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         SubMenu repeatMenu = repeatMode.getSubMenu();
         if (repeatMenu != null) {
            RepeatMode mode = getRepeatMode();
            // OFF, or any mode without a case below, checks the "off" item.
            int repeatItemId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  repeatItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatItemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case REQUEST_SET_RINGTONE: {
            // Only the first result is checked, because each request asks for the single storage
            // permission.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_SET_NOTIFICATION: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_SET_ALARM: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared on every path, including denial and unknown codes, so a
      // stale index can never be reused.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {

      super.onRestart();
      // Only expandable playlists depend on the manager: an EXPANDED status asks for another
      // expansion and a SAVED status reloads with a one-day maximum age; other statuses change
      // nothing.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio194582_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DEFAULT_EXPIRATION_MSEC);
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

   private boolean retainedInstance;

   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // Marks that the instance is being kept across a configuration change; onPause clears the
      // mark again.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is saved and onCreate uses 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
      outState.putBoolean("StartProgressWhenActionReady", progressRequested);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {

      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Start audio service and bind to it
      if (!serviceBound && !bindRequested) {
         // bindRequested stops a second bind while the first is still waiting for
         // onServiceConnected; onStop resets both flags so the next start binds again.
         bindRequested = true;
         Intent audioServiceIntent =
               new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
         bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (serviceReceiver == null) {
         // All three receivers are registered with LocalBroadcastManager, so they only get
         // broadcasts sent inside this app's process.
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         serviceReceiver = new AudioServiceReceiver();
         if (serviceReceiver != null) {
            broadcastManager.registerReceiver(serviceReceiver, filter);
         }
      }
      
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Shows the no-track state until onServiceConnected runs updateControls again with the
      // service.
      updateControls();

   }

   private void expandPlaylist() {

      Intent expandIntent = new Intent
            ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.action.EXPAND", null,
                  getApplicationContext(), Audio194582_PlaylistManager.class);
      // The manager is given a playlist with this screen's folder, modes and id but without the
      // resource arrays; the array ids travel in the intent so the manager fills the playlist
      // itself and, because of SAVE_AFTER_EXPANDING, saves it afterwards.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = PLAYLIST_FOLDER_NAME;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();
      Audio194582_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio194582_track_files);
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio194582_track_titles);
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio194582_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio194582_track_types);
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(expandIntent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
      showRefreshAction();
   }

   private void loadPlaylist(long expiration) {

      Intent loadIntent = new Intent
            ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.action.LOAD", null,
                  this, Audio194582_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      // The age limit is in milliseconds; onCreate passes DEFAULT_EXPIRATION_MSEC or 0.
      loadIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiration);
      startService(loadIntent);
   }

   @Override
   protected void onStop() {

      super.onStop();
      // Saves an expandable playlist unless the manager is already saving one.
      if (playlistExpandable && !Audio194582_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Both bindings are released and their flags cleared, so the next onStart binds again
      // instead of trusting stale flags.
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      if (serviceReceiver != null) {
         broadcastManager.unregisterReceiver(serviceReceiver);
         serviceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are dropped, so the setters look them up again after the activity
      // restarts.
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public final void loadAds() {

      super.loadAds();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, adLayout);
   }

   private boolean isNewHtml(String url) {

      boolean isNewHtml = false;
      // True for a non-null URL that differs from the last failing one; for example, after "u1"
      // fails with -1, isNewHtml("u1") is false and isNewHtml("u2") is true.
      if (url != null && !url.equals(lastBadHtml)) {
         isNewHtml = true;
      }
      return isNewHtml;
   }

   private void showRefreshAction() {

      progressRequested = true;
      // With no menu item yet, progressRequested stays true and onCreateOptionsMenu shows the
      // spinner once the menu is built.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
         progressRequested = false;
      }
   }

   private void hideRefreshAction() {

      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressRequested = false;
   }

   private void updateControls() {
      // The seek bar is looked up on every call, because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // Without a service, or while it plays another screen's playlist, the controls reset to
         // the no-track state.
         if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The service's title replaces the status only when no title view is cached yet or
               // the status still shows no track, so a message already on screen is not
               // overwritten.
               if (trackTitleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int seekPos = audioService.getPosition();
               if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int total = audioService.getDuration();
               // A duration of -1 means unknown, which shows as "0:00".
               setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // A new listener is installed on each call; user drags seek the service only while it
            // plays this playlist, but the time text always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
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
    * True only when the service holds a playlist that isSameAs reports as this screen's;
    * most UI updates and broadcasts are ignored otherwise, so another screen's playback never
    * drives these controls.
    */
   private boolean isPlayingPlaylist() {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   private void setCurrentTimeText(String text) {
      // The view is looked up once and then cached; it stays null in layouts without this id.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void startBlinking() {
      if (progressBlinker != null) {
         progressBlinker.start();
      }
   }

   private void stopBlinking() {
      // Acts only once currentTimeView has been looked up, and forces it visible, since a stop can
      // come between ticks while the text is hidden.
      if (progressBlinker != null && currentTimeView != null) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void showToast(String text) {
      // Null or empty messages are ignored, as setRepeatMode and setShuffleMode pass null when
      // called from the options menu.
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

   private void playTrack(int itemIndex) {
      // The local index is set first so the row is marked even when playback cannot start; the
      // item comes from the adapter, and without an item or a service nothing is sent.
      if (playlist != null) {
         playlist.setCurrentIndex(itemIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(itemIndex);
      }
      if (item == null || audioService == null) {
         return;
      }
      // Pushes this playlist to the service and then sends PLAY with the index, which takes over
      // from whatever else the service was playing.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      // Cleared so the next setTrackTitle looks the title view up again.
      trackTitleView = null;
      // When not bound yet, the same play intent is used to bind, and onServiceConnected then
      // updates the controls; when bound, the controls are updated right away.
      if (! serviceBound) {
         bindRequested = true;
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else {
         updateControls();
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showProgressBar = false;
      // The pause button shows only while playing this screen's playlist; every other case shows
      // the play button.
      if (isPlaying && isPlayingPlaylist()) {
         showProgressBar = true;
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showProgressBar) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showProgressBar) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }   

   private void setTrackTitle(String text) {
      // Stored even when no title view exists, so onSaveInstanceState still keeps the text.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void applyThemeColors(int color) {
      // -1 means take the text color of the toolbar theme; without a toolbar theme activeColor
      // keeps its previous value.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            activeColor = color;
         }
      }
      else {
         activeColor = color;
      }
      // The mode indicators use a secondary text color derived from activeColor when a toolbar
      // theme exists, and activeColor itself otherwise.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(activeColor);
      }
      TextView currentView = (TextView) findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(activeColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(activeColor);
      }
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void syncPlaylist(Playlist playlist) {
      // The parameter shadows the field: the service's playlist is compared with the field
      // (matches) and with the parameter (isSameAs), and only the parameter's index is set.
      if (audioService != null && playlist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.prepare();
            if (!current.matches((Object) this.playlist)) {
               // A service playlist that matches neither is left as it is and the method returns
               // without handing over the parameter.
               if (!current.isSameAs(playlist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               // The service's current index is trusted only when it points at the item being
               // played; otherwise the item is looked up in the new list, first as the same item
               // and then by URI; for example, index 3 holding X while Y plays at position 5 of
               // the new list gives index 5.
               if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null) {
                     index = playlist.indexOf(playingItem);
                     if (index == -1) {
                        index = playlist.indexOfUri(playingItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            // The new playlist copies the service's playback state, then replaces the service's
            // playlist.
            playlist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }
   }

   private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClick,
                                 DialogInterface.OnCancelListener onCancel) {
      // One click listener serves both buttons and tells them apart by the which argument, while
      // dismissal goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();

   }

   /**
    * Background pass that brings cache entries into line with the playlist, with files on disk and
    * with the service's playback; the activity field must be assigned before execute, since every
    * step dereferences it.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

      Audio194582 activity;

      @Override
      final protected Boolean doInBackground(Void... params) {

         // Synchronize the cache items with the playlist
         boolean changed = false;
         // Needs both the playlist and the bound cache service; entries the cache service does not
         // report as ready are skipped.
         if (activity.playlist != null && activity.cacheService != null) {
            boolean useCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService == null) {
               int size = activity.playlist.size();
               for (int i = 0; i < size && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.isReady(url)) {
                        CacheItem ci = activity.cacheService.getItem(url);
                        // A pinned entry whose file is missing, or with caching turned off, is
                        // unpinned; a downloaded entry that is not pinned is pinned if its file
                        // exists, and otherwise reset to NONE.
                        if (ci.pinned) {
                           boolean cached = useCache && isCached(ci.fileName);
                           if (!cached) {
                              activity.cacheService.setPinned(url, false);
                              changed = true;
                           }
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean cached = useCache && isCached(ci.fileName);
                           if (cached) {
                              activity.cacheService.setPinned(url, true);
                           }
                           else {
                              activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // True when the service is playing this playlist; when another playlist plays,
               // AudioItem.empty() is used so no row counts as the playing item.
               boolean message = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem playingItem =
                     message ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               for (int i = 0; i < size && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isPlayingItem = item.isSameAs(playingItem);
                     if (activity.cacheService.isReady(url)) {
                        CacheItem ci = activity.cacheService.getItem(url);
                        if (ci.pinned) {
                           boolean cached = useCache && isCached(ci.fileName);
                           if (!cached) {
                              activity.cacheService.setPinned(url, false);
                              changed = true;
                           }
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean cached = useCache && isCached(ci.fileName);
                           if (cached) {
                              activity.cacheService.setPinned(url, true);
                           }
                           else {
                              activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // With auto-download on, queued entries start downloading, except live
                        // streams and items that cannot be downloaded.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && ! item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                              state == CacheItem.CacheState.STREAMING) {
                           // Entries still marked PLAYING or STREAMING that are not the current
                           // item of this playlist are set to STOPPED.
                           if (!message || !isPlayingItem) {
                              activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The playing item is marked STREAMING if the service streams it, PLAYING if
                     // it plays otherwise, and PAUSED if paused.
                     if (message && isPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                           CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                           if (activity.audioService.isStreaming()) {
                              cacheState = CacheItem.CacheState.STREAMING;
                           }
                           activity.cacheService.updateStatus(url, cacheState);
                           changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      final protected void onPostExecute(Boolean changed) {
         // The rows are redrawn only when something changed and the task was not cancelled.
         if (!isCancelled() && changed && activity.trackList != null) {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      final protected void onCancelled() {
      }

      private boolean isCached(String fileName) {
         boolean cached = false;
         if (activity.cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
               // An entry counts as cached only when its file name is non-empty and the path from
               // the cache service exists on disk.
               String filePath = activity.cacheService.getFilePath(fileName);
               File file = new File(filePath);
               if (file.exists()) {
                  cached = true;
               }
            }
         }
         return cached;
      }
   }

   private void saveListPosition() {
      if (listLayoutManager != null) {
         // -1 means no row is completely visible, for example in an empty list, so position 0 is
         // saved instead.
         int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         // These values go to the activity's own preferences file, not to PREFS_NAME; commit
         // writes synchronously.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void refreshList() {
      if (trackList == null) {
         return;
      }
      // The adapter is made once and then only given the new playlist, so the list keeps its
      // adapter across reloads.
      if (trackList.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194582);
         trackList.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Scrolls back to the position that saveListPosition stored, or to the top when none was
         // saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(listIndex);
         }
      }
      // Autoplay and first-track requests are handled here only when the service is already bound;
      // otherwise onServiceConnected handles them.
      if (playlist != null && audioService != null) {
         if (autoPlayTrackIndex >= 0) {
            boolean replace = playlist.isSameAs(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on another playlist, so a pause on
            // this same playlist is not interrupted; the autoplay index is cleared either way.
            if ((audioService.isStopped() ||
                  (audioService.isPaused() && !replace))) {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else if (!pendingFirstTrack) {
            return;
         }
         else {
            boolean replace = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() ||
                  (audioService.isPaused() && !replace))) {
               playTrack(0);
            }
         }
         pendingFirstTrack = false;
      }
   }

   private RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPlayerPrefs();
      RepeatMode current = null;
      if (prefs != null) {
         // The stored string must be a RepeatMode constant name, since valueOf throws on anything
         // else; the fallbacks below are used only when no preferences object is returned.
         current = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
      }
      if (current == null) {
         if (playlist != null) {
            current = playlist.repeatMode;
         }
         else if (audioService != null) {
            current = audioService.getRepeatMode();
         }
         else {
            current = RepeatMode.OFF;
         }
      }
      return current;
   }

   private void setRepeatMode(RepeatMode mode, String message) {
      // Applies the mode to the service and the local playlist, then updates the icon, saves the
      // mode and shows the optional toast.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         int color = inactiveColor;
         // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
         // active color, and ALL_TRACKS the repeat icon in the active color.
         switch (mode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPlayerPrefs();
      ShuffleMode current = null;
      if (prefs != null) {
         current = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
      }
      if (current == null) {
         if (playlist != null) {
            current = playlist.shuffleMode;
         }
         else if (audioService != null) {
            current = audioService.getShuffleMode();
         }
         else {
            current = ShuffleMode.SEQUENTIAL;
         }
      }

      return current;
   }

   private void setShuffleMode(ShuffleMode mode, String message) {
      // Turning shuffle on reshuffles the local playlist immediately.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist p = null;
      if (audioService != null) {
         p = audioService.getPlaylist();
      }
      if (p != null) {
         p.shuffleMode = mode;
         if (mode == ShuffleMode.SHUFFLE) {
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different order, so a list already in the same order as the
            // freshly shuffled local one is not shuffled a second time.
            if (playlist == null || ! p.hasSameOrder(playlist)) {
               p.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void updateShuffleIndicator(ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         int color = inactiveColor;
         // SEQUENTIAL resets the shuffle icon and uses the inactive color; SHUFFLE keeps the
         // current icon and uses the active color.
         switch (mode) {

            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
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

   private SharedPreferences getPlayerPrefs() {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }

   private void savePlaylist() {

      Intent saveIntent = new Intent
            ("com.mivorio.dev661033.app662325.Audio194582.PlaylistManager.action.SAVE", null,
                  this, Audio194582_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
      // The playlist is handed to the manager before the SAVE intent is sent, so the service finds
      // it when it handles the save.
      Audio194582_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

      // The task state is cleared at once, while the dialog work is posted to uiHandler because
      // callers such as the fetch callback may not run on the UI thread.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GET_TRACK_INFO);
               setTrackInfo(item, shoutcastInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOW_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
      // Without stream info, only the item title is shown; otherwise the stream's song title goes
      // under the item title, separated by two line separators, for example "Radio", two line
      // breaks, "Tune".
      if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      else {
         String newLine = System.getProperty("line.separator");
         trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
               item.title + newLine + newLine + shoutcastInfo.getSongTitle() : item.title;
         // A non-zero streamStatus reads as online and zero as offline; the listener counts and
         // the bitrate follow on separate lines.
         int statusId = (shoutcastInfo.streamStatus != 0) ?
               R.string.metadata_status_online : R.string.metadata_status_offline;
         trackInfoShoutcast = getString(statusId) + newLine + getString(R.string.metadata_current_listeners,
               shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
               getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
               newLine +
               getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
               getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
      }

      // Artist, album and year are always emptied for streams, so values from a previous
      // file-based track cannot show up in the dialog.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
}
