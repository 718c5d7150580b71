/*
 * Activity that lists a playlist of audio tracks and plays them through a bound AudioService,
 * covering play, pause, seek, previous/next, shuffle and repeat. It also downloads, deletes,
 * shares or sets tracks as system sounds through AudioCacheService and SetRingtoneService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio194613_PlaylistManager, which hands results back through a shared slot and local broadcasts
 * caught by PlaylistManagerReceiver. Services are bound and receivers registered in onStart, and
 * both are released in onStop. The seek bar, times, title and play/pause buttons are refreshed
 * from the service when it connects, when a state broadcast arrives and when a track starts. Track
 * details move from a loading dialog to an info dialog whose fields survive recreation through the
 * saved instance state, while shuffle and repeat choices are stored in SharedPreferences.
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
 * Show audio tracks that can be downloaded and played.
 */
public class Audio194613 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean keepScreenOn = true;
	
	/**
	 * The list this screen shows and edits. onServiceConnected may swap in the service's own
	 * instance when both hold the same list, and from then on index and state changes made here
	 * are also the service's.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private CacheCallbacks cacheState;
	
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set by showRefreshAction when the spinner was requested before the refresh menu item
	 * existed. onCreateOptionsMenu replays it, and it is kept across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
	 * playlistExpandable, so a playlist built straight from resources gets no refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager has to load or expand. It
	 * turns on loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Read only as the fallback for share text through TitleFormatter; it holds NO_TRACK from the
	 * start.
	 */
	int currentIndex = NO_TRACK;
	
	/**
	 * Can be used in the initializer above even though it is declared later, because a static
	 * final int set from a literal is a compile-time constant.
	 */
	private static final int NO_TRACK = -1;
	
	/**
	 * When set, track 0 starts once the service connects or the playlist view is refreshed.
	 * onCreate clears it, and both of those paths reset it after use.
	 */
	private boolean autoExpand;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Ids for showDialog: DIALOG_LOADING shows a spinner while track details are fetched, and
	 * DIALOG_INFO shows the result.
	 */
	final static int DIALOG_INFO = 2;
	final static int DIALOG_LOADING = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the waiting
	 * sound request when that screen returns.
	 */
	final static int SYSTEM_SOUND_PERMISSION_REQUEST = 50;
	
	// Context menu groups.
	private static final int MENU_AUDIO_RINGTONE = 1;
	private static final int MENU_AUDIO_NOTIFICATION = 2;
	private static final int MENU_AUDIO_ALARM = 3;
	private static final int MENU_AUDIO_SHARE = 4;
	private static final int MENU_AUDIO_TRACK_INFO = 6;
	private static final int MENU_AUDIO_STREAM_AND_DOWNLOAD = 11;
	private static final int MENU_AUDIO_DOWNLOAD = 12;
	private static final int MENU_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int MENU_AUDIO_PLAY = 14;
	private static final int MENU_AUDIO_PLAY_2 = 15;
	private static final int MENU_AUDIO_PAUSE = 16;
	private static final int MENU_AUDIO_STOP = 17;
	private static final int MENU_AUDIO_RESTART = 18;
	private static final int MENU_AUDIO_DELETE = 19;
	
	/**
	 * Request codes for the storage permission. Each also stands for a sound type:
	 * requestStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	
	/**
	 * Keep a sound request alive across permission dialogs. pendingPermissionIndex holds one of
	 * the request codes above and pendingPermissionType holds the list position; -1 in both means
	 * nothing is waiting.
	 */
	private int pendingPermissionIndex = -1;
	private int pendingPermissionType = -1;
	
	private Toast toast = null;
	
	/**
	 * Starting tint values only. applyColorTheme, first run from onCreate, overwrites both from
	 * the toolbar theme or from a chosen colour.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background colour last applied to the music controls bar by applyToolbarColors.
	 */
	private int musicControlsColor;
	
	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and unbinding. bindRequested is set as soon
	 * as a bind is issued, so onStart does not bind a second time while the first bind is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Decide which context menu items onCreateItemMenu adds; with these defaults only sharing is
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	private AudioCacheService audioCacheService;
	/**
	 * True while the cache service connection is up; onStart binds only while it is false.
	 */
	private boolean cacheBound = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private boolean showShareAction = true;
	
	private boolean titleBlinkOn = false;
	private String statusText;
	
	/**
	 * Created on the activity's thread; used to defer dialog changes that come from info fetch
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track to start once the service and playlist are ready, taken from the "AutoPlayTrack"
	 * intent extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Track info dialog state. These fields hold what the dialog shows, so onSaveInstanceState can
	 * carry them across recreation and onPrepareDialog can refill the view from them.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_LOADING is shown and cleared
	 * when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled by the loading dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask infoTask;
	PlayerType playerPrefs = PlayerType.STREAM;
	/**
	 * Uri of the last stream whose lookup gave no info or failed with code -1 or -3; isNewHtml
	 * compares against it so that stream is not fetched again. Volatile, so a write made on any
	 * thread is seen by later reads.
	 */
	volatile String lastHtml;
	
	// Toggles the current time view so that it blinks.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips titleBlinkOn, so the time alternates between visible and
				// invisible. stopTitleBlink stops the timer and leaves the view visible.
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so pausing ends
			// the loop and syncWithService starts it again when playback runs. A position of -1 is
			// shown as "0:00".
			if (audioService != null && seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service. get() can yield null, which is why
			// the later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes seek bar, times, title and buttons from the service before the playlists
			// are reconciled.
			syncWithService();
			// Restarts the blinking time if this list's track is already paused when the
			// connection is made.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				// When the service holds no list, it is handed ours without starting playback.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(loadedPlaylist)) {
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(loadedPlaylist);
					}
				}
				// An explicit AutoPlayTrack wins over autoExpand. Both are cleared so that a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoExpand = false;
				} else if (autoExpand) {
					playTrack(0);
					autoExpand = false;
				}
			}
			// The icons follow the stored preferences, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio194613_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag and cacheState are cleared; audioCacheService keeps its reference.
			cacheBound = false;
			cacheState = null;
		}
	};

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final void applyToolbarColors(int controlsColor, int themeColor) {
		// A controlsColor of -1 leaves the controls background as it is; the theme colour is
		// applied in every case.
		if (controlsColor != -1) {
			musicControlsColor = controlsColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(musicControlsColor);
			}
		}
		applyColorTheme(themeColor);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio194613_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_AUDIO_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_AUDIO_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_AUDIO_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_AUDIO_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_AUDIO_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventKey();
		getString(R.string.Audio194613_activity_title);
	}

	/** 
	 * Builds the Activity's layout.
	 * @see android.app.Activity#onCreate(android.os.Bundle) 
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores dialog and refresh state, then either asks the
		// manager for the playlist or builds it from resources. It finishes by setting the volume
		// stream, the banner, the rotation and the colours.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this); 
		
		setActivityTitle(R.string.Audio194613_activity_title);
		
		// The stub is filled with the music_controls layout. NO_ID lets the inflated root keep its
		// own id, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
	        View view = stub.inflate();
	        if (view == null) {
				stub.setVisibility(View.GONE);
			}
        }

		// The button fields may already be set, so they are looked up only when null. Every
		// control click goes to onClick.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
     
		boolean gettingInfo = false;
	    // Restores the track info dialog state, the status title and the refresh flags written by
	    // onSaveInstanceState. A saved pendingItem means a fetch was interrupted, and gettingInfo
	    // records that.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	gettingInfo = (pendingItem != null);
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
	    	progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// -1 when the extra is absent; onServiceConnected or refreshPlaylistView plays this
	    	// track later.
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
	    }

	    autoExpand = false;
	    // When the manager is idle, an expandable playlist is loaded from the saved JSON file, and
	    // any other playlist is built right away from the resource arrays. The results come back
	    // through PlaylistManagerReceiver or refreshPlaylistView.
	    if (!Audio194613_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio194613_track_types, R.array.Audio194613_track_files);

	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		// The max age is 0 when the info dialog was showing or loading, and
	    		// DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise; it travels as the
	    		// MAX_AGE_MILLISECS extra.
	    		loadPlaylist(showingTrackInfo || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
	    	} else {
				// Builds the playlist from the file, title, description and type arrays with the
				// stored shuffle and repeat modes, using the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio194613/playlist_662325_661033_194613";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio194613_track_files,
						R.array.Audio194613_track_titles, R.array.Audio194613_track_descriptions,
						R.array.Audio194613_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.id = getClass().getName();
				playlist = filledExpander.build();
	
				refreshPlaylistView();
	    	}
		} else {
			// The manager is already busy here, for example after a rotation. Restored flags are
			// kept and recomputed only on a fresh start, and the spinner is shown while an
			// expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio194613_track_types, R.array.Audio194613_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio194613_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
   		if (display != null) {
   			rotation = display.getRotation();
   		}
   		
   		// -1 makes applyColorTheme take its colours from the toolbar theme.
   		applyColorTheme(-1);
	}

	@Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	/**
	 * Method to handle clicks on menu options.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed decides whether the superclass still gets the item.
		boolean processed = false;
		int itemId = item.getItemId();
		switch (itemId) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;

		// Saves the list's scroll position, then asks the manager to rebuild the playlist and
		// shows the spinner.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventKey();
			getString(R.string.Audio194613_activity_title);
			processed = true;
			break;

		// With a service track, its now-playing text is wrapped in listening_to and, when the
		// item's uri is shareable, a space and the uri are appended. For example, text "Song" with
		// uri "u" gives the listening_to string for "Song" followed by " u". A null, empty or
		// no_track text contributes nothing.
		case R.id.share:
			String not_playing;
			if (audioService != null && audioService.hasTrack()) {
				String statusText = audioService.getNowPlayingText();
				if (statusText == null || statusText.length() == 0 || statusText.equals(getString(R.string.no_track))) {
					not_playing = "";
				} else {
					not_playing = getString(R.string.listening_to, statusText);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isUriShareable()) {
					String url = item2.uri;
					if (not_playing.length() > 0) {
						not_playing = not_playing + ' ';
					}
					not_playing = not_playing + url;
				}
			} else {
				// Without a service track, the local playlist's current item goes through
				// describeTrack; NO_TRACK or no playlist gives empty text.
				int songIndex = NO_TRACK;
				if (playlist != null) {
					songIndex = playlist.getCurrentIndex();
				}
				if (songIndex == NO_TRACK || playlist == null) {
					not_playing = "";
				} else {
					AudioItem item2 = playlist.getCurrentItem();
					not_playing = describeTrack(item2);
				}
			}
			// Empty text falls back to the formatted title for currentIndex.
			if (not_playing.length() == 0) {
				not_playing = getString(R.string.listening_to, TitleFormatter.format(this, currentIndex));				
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, not_playing);
			startActivity(shareIntent);
			processed = true;
			break;
			
		// Repeat choices need a playlist; without one, processed stays false and the superclass
		// handles the item.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		// Shuffle choices apply even with no playlist, but they leave processed false, so the
		// superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		// Stop is sent as a service intent; processed is true even when there is no service.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission is now held and a request is
		// waiting, it continues to the storage permission step; otherwise the request is dropped.
		switch (requestCode) {
		case SYSTEM_SOUND_PERMISSION_REQUEST:
			if (canWriteSettings()) {
				if (pendingPermissionIndex != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionIndex, pendingPermissionType);
				}
			} else {
				pendingPermissionIndex = -1;
				pendingPermissionType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play, pause and stop are forwarded as service intents. Previous and next go to the
		// service only when it holds this playlist and otherwise just move the local selection.
		// The indicator buttons toggle shuffle or step through repeat.
		int viewId;

		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				// The service gets this playlist first, then a play intent naming the playlist's
				// current index (0 without a playlist) and player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getString(R.string.Audio194613_activity_title);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isCurrentPlaylistPlaying has already checked that audioService is non-null here.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Without the service, only the highlighted row moves, and
					// notifyDataSetChanged redraws it.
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
				if (isCurrentPlaylistPlaying()) {
					Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipIntent);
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
				// Switches between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode newMode;
				String message;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					newMode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					message = getString(R.string.audio_shuffle_is_off);
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setShuffleMode(newMode, message);
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value leaves
				// the mode alone.
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				Playlist.RepeatMode newMode;
				switch (mode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					newMode = Playlist.RepeatMode.ONE_TRACK;
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				setRepeatMode(newMode, message);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not one of this list's rows, so the superclass handles it.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		switch (group) {
			// Both play groups start the chosen row through playTrack.
			case MENU_AUDIO_PLAY:
			case MENU_AUDIO_PLAY_2:
				playTrack(pos);
				getEventKey();
				getString(R.string.Audio194613_activity_title);
				break;
			case MENU_AUDIO_PAUSE:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case MENU_AUDIO_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case MENU_AUDIO_RESTART:
				// For the current track, the service seeks to 0 and the cache's saved progress is
				// reset if the cache is bound. For other rows only the cache progress is reset,
				// which needs the cache service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean processed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(pos), 0);
						}
						processed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(pos), 0);
						processed = true;
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_AUDIO_DELETE:
				// Deletes the cached copy directly when the cache is bound, and otherwise through
				// a DELETE intent that starts the cache service.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			case MENU_AUDIO_DOWNLOAD:
				// Only downloadable items that are not live streams are downloaded, without
				// autoplay; the unbound path sends AUTOPLAY false.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null && item1.isDownloadable()) {
						if (!item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item1.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case MENU_AUDIO_STREAM_AND_DOWNLOAD:
				// Downloads the item and gives the cache service a PendingIntent that starts
				// playback of this row afterwards.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null && item1.isDownloadable()) {
						if (!item1.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// the system does not hand back an earlier matching PendingIntent that
							// carries older extras.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = item1.title;
							Intent playIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", pos);
							playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
									Audio194613_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
							}
							// A second PendingIntent, for the manager's load action on the
							// playlist file, is carried as an extra of the play intent.
							Intent loadIntent = Audio194613_PlaylistManager.createLoadIntent(this, "Audio194613_playlist.json");
							playIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A null PendingIntent ends in an error toast instead of a download.
							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, intent);
								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item1.uri);
									serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", intent);
									startService(serviceIntent);
								}
								getEventKey();
								getString(R.string.Audio194613_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case MENU_AUDIO_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case MENU_AUDIO_RINGTONE:
				// Sound requests go first through the write-settings permission and then through
				// the storage permission; the row position travels along in the pending fields.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
					}
				}
				break;
			case MENU_AUDIO_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
					}
				}
				break;
			case MENU_AUDIO_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
					} else {
						requestWriteSettingsPermission(REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
					}
				}
				break;
			case MENU_AUDIO_SHARE:
				// Shares the describeTrack text for the chosen row; a missing item or playlist
				// shows an error toast instead.
				if (shareAllowed) {
					String notPlaying = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(pos);
						if (item1 != null) {
							notPlaying = describeTrack(item1);
							if (notPlaying.length() == 0) {
								notPlaying = getString(R.string.listening_to, TitleFormatter.format(this, currentIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, notPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case MENU_AUDIO_TRACK_INFO:
				// Records the row and opens the loading dialog; onPrepareDialog starts the actual
				// fetch for both live and stored tracks.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						if (item1.type.isLiveStream()) {
							pendingItem = item1;
							showDialog(DIALOG_LOADING);
						} else {
							pendingItem = item1;
							showDialog(DIALOG_LOADING);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// These managed dialogs are created once per id and then refreshed in onPrepareDialog on
		// each showDialog.
		switch (id) {
		case DIALOG_INFO:
			// The inflated view is kept in trackInfoView, so onPrepareDialog and
			// onSaveInstanceState can reach its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing by button or by cancel clears showingTrackInfo, so the
							// dialog is not restored later.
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

		case DIALOG_LOADING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the running fetch and removes the dialog, so the next
			// showDialog builds a fresh one. With no task running, nothing is reset.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_LOADING);
					}
				}
			});
			return progressDialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
       
	    // When sharing is enabled, Share is pinned to the action bar with its icon; otherwise it
	    // is removed.
	    if (showShareAction) {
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
        
	    // refreshMenuItem is kept only when a refresh action is needed, and a spinner requested
	    // earlier (progressStarted) is applied now.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (progressStarted) {
	    		showRefreshAction();
	    	}
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch, drops the service reference and stops the blink timer
		// before teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list's scroll position, playback state and current track each time the screen
		// leaves the foreground.
		savePlaybackPosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_LOADING:
			// A local copy of pendingItem is captured by the callbacks, so they still see the item
			// after pendingItem is cleared.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Station info is fetched for a live stream unless its uri is the one recorded
					// in lastHtml; in that case empty info is shown at once.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback() {
							@Override
							public void onResult(ShoutcastInfo info) {
								if (info == null) {
									// Remember the stream so that it isn't fetched again.
									lastHtml = item.uri;
								}
								showTrackInfoDialog(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Codes -1 and -3 record the url, so the next request for it skips
								// the fetch; other codes leave it to be fetched again.
								if (code == -1 || code == -3) {
									lastHtml = url;
								}
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						infoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					// For stored tracks, the callback swaps the spinner for DIALOG_INFO and fills
					// it with the item's title and description and the fetched artist, album and
					// year, with no station text.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_LOADING);
							pendingItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_INFO);
						}
					};
					// For a bundled asset, the descriptor is opened here and handed to
					// AssetInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							// Specify the asset to fetch.
							String assetUrl = item.uri;            
							// A relative asset name is prefixed with the playlist folder, so
							// "a.mp3" in folder "F" opens "F/a.mp3". With no playlist the fixed
							// folder is used, and an empty folder leaves the name as it is.
							String assetFolder = playlist != null ? playlist.folder : "Audio194613/playlist_662325_661033_194613";
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetUrl = assetFolder + '/' + assetUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetUrl);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_INFO);
									}
								});
							}
						}
					} else {
						// For a remote track, RemoteInfoTask is given the uri to read.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING);
						}
					});
				}
			}
			break;
		case DIALOG_INFO:
			// Fills the dialog from the trackInfo fields. Each optional section shows its heading,
			// divider line and text only when its value is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so it runs after layout. trackInfoScrollY comes
						// from onSaveInstanceState, or is 0 for a new dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, ticks the submenu entries that match the stored shuffle and
		// repeat preferences.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				} else {
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Stays on the off entry if the mode matches none of the three cases.
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			// An empty grantResults counts as refused. When granted, setAsSound gets the row
			// position held in pendingPermissionType.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, granted or not.
		pendingPermissionIndex = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expandable playlist is refreshed according to the manager's stored status:
		// EXPANDED starts a new expansion, and SAVED reloads the file with a one-day limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio194613_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks an instance being retained across a configuration change; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An unfinished fetch is saved so that onCreate can set gettingInfo.
		AudioItem pendingItem = this.pendingItem;
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise
		// TrackInfoScrollY is not written.
		if (showingTrackInfo) {
			View trackInfoView = this.trackInfoView;
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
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
    	outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type preference is read afresh on each start.
		playerPrefs = PodcastPreferences.getPlayerType(this);

		// Binding with the START action and BIND_AUTO_CREATE creates the service if needed, and
		// onServiceConnected finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created and registered once per start. onStop unregisters them and nulls
		// the fields, so the next onStart registers them again.
		if (audioServiceReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and errors.
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
		
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
		
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		
		if (playlistManagerReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
		
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		// Refreshes the controls at once from whatever service reference is still held; the bind
		// callback syncs again later.
		syncWithService();
	}
	
	private void applyColorTheme(int chosenColor) {
		// -1 takes the primary colour from the toolbar theme's text colour, which stays unchanged
		// if the theme attribute is absent; any other value is used as it is. The accent is the
		// theme's secondary text colour, with the primary colour as fallback.
		if (chosenColor == -1) {
				int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
				if (themeId != 0) {
					primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				}
		} else {
			primaryColor = chosenColor;
		}
		int primaryColor = this.primaryColor;
		int accentColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		this.accentColor = accentColor;  

		// Play, pause, previous, next and the time views use the primary colour. The shuffle and
		// repeat indicators start in the accent colour, which their update methods use for the off
		// state.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView redView = (ImageView) findViewById(R.id.prev);
		if (redView != null) {
			redView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView blueView = (ImageView) findViewById(R.id.next);
		if (blueView != null) {
			blueView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView greyView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (greyView != null) {
			greyView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		greyView = (ImageView) findViewById(R.id.indicator_repeat);
		if (greyView != null) {
			greyView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved here unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio194613_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also resets bindRequested, so onStart can bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The views are dropped so that setTrackTitle and syncWithService look them up again, and
		// the spinner is turned off.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean canWriteSettings() {
		boolean canWriteSoundSettings = true;
		// Before API 23 (M) no runtime grant is checked, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSoundSettings = Settings.System.canWrite(this);
		}
		return canWriteSoundSettings;
	}
	
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)", skipping empty parts and their commas, adds a
		// space and the uri when shareable, and wraps the result in listening_to. For example,
		// title "T" with artist "A", no album and year "Y" gives "T (A, Y)". Without a title the
		// uri alone is used; with neither, an empty name goes into listening_to.
		String trackTitle = "";
		if (item != null) {
	  		String title = item.title;
	  		if (title != null && title.length() > 0) {
		  		String artist = item.artist;
		  		String album = item.album;
		  		String year = item.year;
				boolean artistAvailable = (artist != null) && (artist.length() > 0);
				boolean albumAvailable = (album != null) && (album.length() > 0);
				boolean yearAvailable = (year != null) && (year.length() > 0);
				String metadata = "";
				if (artistAvailable || albumAvailable || yearAvailable) {
					metadata = " (";
					boolean includeComma = false;
					if (artistAvailable) {
						metadata = metadata + artist;
						includeComma = true;
					}
					if (albumAvailable) {
						if (includeComma) {
							metadata = metadata + ", ";
						}
						metadata = metadata + album;
						includeComma = true;
					}
					if (yearAvailable) {
						if (includeComma) {
							metadata = metadata + ", ";
						}
						metadata = metadata + year;
					}
					metadata = metadata + ")";
				}
				String description = title + metadata;
				trackTitle = item.isUriShareable() ? description + " " + item.uri : description;
	  		} else {
	  			String url = item.uri;
	  			if (url != null && url.length() > 0) {
	  				trackTitle = item.uri;
	  			}
	  		}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private void expandPlaylist() {
		// Puts a playlist carrying the folder, modes and id into the manager's shared slot, then
		// starts the EXPAND action with the four resource array ids, the JSON file name and the
		// save-after-expanding flag. PlaylistManagerReceiver handles the answers.
		Intent expandIntent = new Intent("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194613_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio194613/playlist_662325_661033_194613";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio194613_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194613_track_files);
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194613_track_titles);
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio194613_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194613_track_types);
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194613_playlist.json");
		expandIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status arrives.
		showRefreshAction();
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// With real station info, the title gains the current song title after a blank line, and
		// the station text lists status (online when streamStatus is non-zero), listeners, peak,
		// maximum and bitrate, one per line. Null or empty info keeps only the title, and artist,
		// album and year are cleared in both cases.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + separator + separator + info.getSongTitle() : item.title;
			String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			shoutcast = status + separator + 
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + 
					getString(R.string.metadata_max_listeners, info.maxListeners) + separator + 
					getString(R.string.metadata_bitrate, info.bitrate);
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

	private SharedPreferences getPrefs() {
		// Settings file for the shuffle and repeat modes, separate from the activity preferences
		// that hold the list position.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name is turned back into the enum; valueOf throws
			// IllegalArgumentException for a name that is not one of its constants.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// Fallback used only when no preferences object comes back: the playlist's mode, then the
		// service's, then OFF.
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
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

	private String getSoundTypeName(int soundIndex) {
		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (soundIndex) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundIndex);
		}
		return getString(resId);
	}
	
	private static String getEventKey() {
		// Returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}
	
	private void hideRefreshAction() {
		// Removes the spinner from the refresh item and forgets any deferred spinner request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStarted = false;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; otherwise any phone type
		// other than NONE does.
		boolean hasPhoneService = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhoneService;
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with the cache service connected, a non-empty name, and a file existing at the
		// path the cache reports for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isCurrentPlaylistPlaying() {
		// The service counts as working on this screen's list when its playlist is the same as
		// ours; the track commands above check this before acting.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewHtml(String url) {
		boolean b = false;
		String lastHtml = this.lastHtml;
		// True for a non-null url other than the last recorded one; a null url counts as not new.
		if (url != null && !url.equals(lastHtml)) {
			b = true;
		}
		return b;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON file within the given max age in milliseconds.
		// The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.LOAD", null, this, Audio194613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194613_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}	

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void mergeWithServicePlaylist(Playlist loadTarget) {
		// Without a service or a target nothing happens. When the service holds no list, the
		// target is simply handed over.
		if (audioService != null && loadTarget != null) {
			Playlist sourcePlaylist = audioService.getPlaylist();
			if (sourcePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the current one, the current track is
				// carried over only if the service's list is the same list as the target;
				// otherwise the method returns without handing anything over.
				if (!sourcePlaylist.matches(playlist)) {
					if (!sourcePlaylist.isSameAs(loadTarget)) {
						return;
					}
					int currentTrack = sourcePlaylist.getCurrentIndex();
					// The service list's own index is used only if its item is the one the service
					// plays. Otherwise the playing item is searched in the target by item, then by
					// uri, with -1 meaning not found.
					if (currentTrack == -1 || !AudioItem.areSame(sourcePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = loadTarget.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = loadTarget.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An invalid index such as -1 leaves the target's own current index.
					if (loadTarget.isValidIndex(currentTrack)) {
						loadTarget.setCurrentIndex(currentTrack);
					}
				}
				// The playback state is copied from the service whenever the service holds a list.
				loadTarget.playbackState = audioService.getState();
			}
			// The target reaches the service here, with startIndex 0.
			audioService.setPlaylist(loadTarget);
			audioService.startIndex = 0;
		}
	}
	
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Marks the track current and, if the adapter has an item at that index and the
			// service exists, hands over the list and starts that index without autoplay.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null; // Ensure that the updated track title will be displayed. 
			// If the service is not bound, the play intent doubles as the bind intent. Otherwise
			// the controls are refreshed now, and the nulled title view makes syncWithService take
			// the service's now-playing text.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncWithService();
			}
		}
	}

	private void requestStoragePermission(int typeIndex, int trackIndex) {
		// typeIndex is a request code from 1 to 3 and trackIndex a row position. Both are stored
		// first so the result callbacks can finish the request; if the permission is already held,
		// setAsSound runs now and the request is cleared.
		pendingPermissionIndex = typeIndex;
		pendingPermissionType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog comes first. OK asks with the stored
			// request code, while cancel or any other button clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionIndex = -1;
									pendingPermissionType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio194613.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionIndex);
									break;
								default:
									pendingPermissionIndex = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionIndex = -1;
								pendingPermissionType = -1;
							}
						});
				return;
			}
			// The request code doubles as the sound type, so onRequestPermissionsResult knows
			// which sound to set.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, typeIndex);
			return;
		}
		switch (typeIndex) {
		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_READ_AND_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionIndex = -1;
		pendingPermissionType = -1;
	}

	private void requestWriteSettingsPermission(int typeIndex, int trackIndex) {
		// Stores the request, then explains and opens the system write-settings screen for this
		// package with SYSTEM_SOUND_PERMISSION_REQUEST, so onActivityResult continues from there.
		// Negative, cancel or any other button clears the request.
		pendingPermissionIndex = typeIndex;
		pendingPermissionType = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionIndex = -1;
							pendingPermissionType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
							Audio194613.this.startActivityForResult(intent, SYSTEM_SOUND_PERMISSION_REQUEST);
							break;
						default:
							pendingPermissionIndex = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionIndex = -1;
						pendingPermissionType = -1;
					}
				});
	}
	
	private void refreshPlaylistView() {
		
		// Does nothing before the list view exists.
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter with this activity as context menu and click
		// listener; later calls swap its playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio194613);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls to the first row saved by savePlaybackPosition, or to 0 if none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Automatic playback waits until both the playlist and the service are present.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list; a paused track of this same list is left
				// alone. autoPlayTrack is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !sameTrackList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoExpand) {
				boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameTrackList) {
					playTrack(0);
				}
			} else {
				// With no autoplay request nothing more happens, and autoExpand is left as it is.
				return;
			}
			autoExpand = false;
		}
	}	
	
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty list, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", pos);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, before onPause returns.
					e.commit();
				}
			}
		}
	}

	
	private void savePlaylist() {
		// The playlist goes into the manager's shared slot before the SAVE action for the JSON
		// file is sent.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.action.SAVE", null, this, Audio194613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194613_playlist.json");
		Audio194613_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	private void setAsSound(int trackIndex, int soundIndex) {
		// Checks in order that external storage is mounted, that the position holds an item, that
		// it is not a live stream and, for ringtones, that the device has phone service; each
		// failure shows a toast. Otherwise SetRingtoneService gets the item, the folder and the
		// sound type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundIndex)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundIndex)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && soundIndex == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", soundIndex);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		
	}

	private void setCurrentTime(String text) {
		// The view is looked up lazily and then cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service, the playlist and the icon, stores it as REPEAT_MODE,
		// and shows the message when it is non-empty; the options menu passes null, so no toast
		// follows there.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist is reshuffled whenever SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist loadedPlaylist = null;
		if (audioService != null) {
			loadedPlaylist = audioService.getPlaylist();
		}
		if (loadedPlaylist != null) {
			loadedPlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when there is no local list or its order
			// differs from the local one; otherwise it keeps its order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !loadedPlaylist.hasSameOrder(playlist))) {
				loadedPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// statusText mirrors the title, so it can be saved and compared with the no_track string.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, dialogClickListener)
		        .setNegativeButton(android.R.string.cancel, dialogClickListener)
		        .setOnCancelListener(cancelListener)
		        .create().show();
	}
	
	private void showRefreshAction() {
		// Until the menu item exists, only progressStarted records that a spinner is wanted.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			progressStarted = false;
		} else {
			progressStarted = true;
		}

	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast instance is reused, so a new message replaces the text of the current one
			// instead of queueing another.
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
	 * Shows track info in a dialog.
	 */
	
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		// Clears the fetch state at once, then on the handler swaps the spinner for DIALOG_INFO
		// filled by fillTrackInfo, with the scroll reset to the top.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void stopTitleBlink() {
		// Nothing happens until the time view is known; otherwise the timer stops and the time is
		// made visible again.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void syncWithService() {
		// The seek bar is looked up on every call, since onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Set up seekbar's behavior.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				// Not our list: the controls are reset to zero, the title reads no_track, play is
				// shown, blinking stops and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// The seek bar range is the track duration, so progress values are positions in
				// the same unit.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, nothing is shown, or it
					// reads no_track, so other text already on screen is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second updater while playback runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Only changes made by the user seek, and only when the service plays this list;
				// the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});	
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}	
		}
	}
	
	private void updatePlayPauseVisibility(boolean playing) {
		// Shows pause only while this list is playing and play otherwise, so exactly one of the
		// two is visible after each call.
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		ImageButton playButton = this.playButton;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
			this.playButton = playButton;
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		ImageButton pauseButton = this.pauseButton;
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
			this.pauseButton = pauseButton;
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF draws the plain icon in the accent colour and ONE_TRACK draws the single-repeat icon
		// in the primary colour. An unknown mode gets the plain icon in the accent colour.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = primaryColor;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;  
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL draws the icon in the accent colour, while SHUFFLE keeps the current icon and
		// tints it with the primary colour.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = primaryColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Handles playback broadcasts from the service; every broadcast is ignored unless the service
	 * holds this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stateName;
			String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state = null;
				stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0); 
				// The STATE extra is parsed as a PlaybackState constant name.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title, switches to pause, stops the blink and resets the
				// time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the bar and time, shows play and stops the blink.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
					stopTitleBlink();
					// A real title on screen is blanked rather than switched to no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused shows play and starts the blinking time.
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Playing:
					// Playing resyncs all controls, which also restarts the seek bar updater.
					syncWithService();
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					break;
				default:
					break;
				}
				// The list is redrawn after every state broadcast, so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a real title already on screen is
				// blanked instead, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					boolean showTrack = statusText != null && !statusText.equals(getString(R.string.no_track));
					nowPlayingText = showTrack ? "" : nowPlayingText;
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
				// An error message replaces the title when present.
				String msg = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	} 
	
	/**
	 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
	 * Applies playlists produced by the manager and keeps the service in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one: true when the service has none or holds that same list.
				boolean syncPlayer = (audioService != null) &&
									 ((audioService.getPlaylist() == null) ||
									 (audioService.getPlaylist().isSameAs(playlist)));
				// Preserve user's preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list arrives through the manager's shared slot; when it is null
				// nothing is applied.
				Playlist loadedPlaylist = Audio194613_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved straight back, then the controls are resynced and
					// the blink restarts for a paused track of this list.
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncWithService();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved file could be used, the playlist is expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = (audioService != null) &&
						 			 ((audioService.getPlaylist() == null) ||
						 			 (audioService.getPlaylist().isSameAs(playlist)));
				// Preserve user's preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio194613_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner ends whether or not a playlist arrived.
				hideRefreshAction();
			} else if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app662325.Audio194613.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// The STATUS extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING
					// has an effect, ending the spinner.
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Background pass that aligns each item's cache record with the cache settings, the files on
	 * disk and the service's playback. Its activity field must be set before execute, since
	 * doInBackground reads everything through it. onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio194613 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateUI = false;

	        // Runs off the main thread and reads the activity's fields directly.
	        Playlist playlist = activity.playlist;
	        if (playlist != null && activity.audioCacheService != null) {
	        	boolean keepCachedFiles = CacheSettings.isCacheEnabled();
	        	boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
	        	if (activity.audioService != null) {
	                boolean isCurrentTrackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		        	// When the service plays another list, AudioItem.empty() stands in, so no item
		        	// counts as current.
		        	AudioItem currentItem = isCurrentTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        	int count = activity.playlist.size();
		        	// The loop checks isCancelled before each item, so a cancel from onStop stops
		        	// it between items.
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		        		AudioItem item = activity.playlist.getItem(i);
		        		if (item != null) {
		        			String trackKey = item.uri;
			        		boolean isCurrentItem = item.isSameAs(currentItem);
		        			if (activity.audioCacheService.isReady(trackKey)) {
		        				CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
		        				// A pinned record is unpinned when keeping files is off or its
		        				// file is gone. An unpinned downloaded record is pinned if kept
		        				// and present, and reset to NONE otherwise.
		        				if (cacheItem.pinned) {
		        					if (!(keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
			        					activity.audioCacheService.setPinned(trackKey, false);
			        					updateUI = true;
		        					}
		        				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		        					if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
			        					activity.audioCacheService.setPinned(trackKey, true);
		        					} else {
			        					activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.NONE);
		        					}
		        					updateUI = true;
		    					}
		        				CacheItem.CacheState state = cacheItem.state;
		        				// Queued items download automatically when auto download is on,
		        				// skipping live streams and items that are not downloadable.
		        				// PLAYING or STREAMING records of any item other than the one
		        				// being played are set to STOPPED.
		        				if (autoDownload && state == CacheItem.CacheState.QUEUED) {
		        					if (item.isDownloadable() && !item.type.isLiveStream()) {
		        						activity.audioCacheService.downloadFile(item.uri);
		        					}
		        				} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		        						&& (!isCurrentTrackPlaying || !isCurrentItem)) {
		        					activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.STOPPED);
		        					updateUI = true;
		        				}
		        			}
		        			// The current item's record mirrors the service: STREAMING or PLAYING
		        			// while it plays, PAUSED while it is paused.
		        			if (isCurrentTrackPlaying && isCurrentItem) {
		        				if (activity.audioService.isPlaying()) {
		        					if (activity.audioService.isStreaming()) {
				        				activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.STREAMING);
		        					} else {
			        					activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.PLAYING);
		        					}
		        					updateUI = true;
		        				} else if (activity.audioService.isPaused()) {
		        					activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.PAUSED);
		        					updateUI = true;
		        				}
		        			}
		        		}
		        	}
	        	} else {
		        	// Without a playback service, only the pin and downloaded states are
		        	// reconciled.
		        	int count = activity.playlist.size();
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		        		AudioItem item = activity.playlist.getItem(i);
		        		if (item != null) {
		        			String trackKey = item.uri;
		        			if (activity.audioCacheService.isReady(trackKey)) {
		        				CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
		        				if (cacheItem.pinned) {
		        					if (!(keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
			        					activity.audioCacheService.setPinned(trackKey, false);
			        					updateUI = true;
		        					}
		        				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		        					if (keepCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
			        					activity.audioCacheService.setPinned(trackKey, true);
		        					} else {
			        					activity.audioCacheService.updateStatus(trackKey, CacheItem.CacheState.NONE);
		        					}
		        					updateUI = true;
		    					}
		        			}
		        		}
		        	}
	        	}
	        } else if (activity.playlist != null) {
	        	AudioCacheService service = activity.audioCacheService;
	        }
	        
			// The Boolean tells onPostExecute whether the list needs redrawing.
			return new Boolean(updateUI);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateUI = (Boolean) result;
			// The redraw is skipped when the task was cancelled or nothing changed.
			if (!isCancelled() && updateUI && activity.recyclerView != null) {
	        	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			}
		}
	}	
	
}
