/*
 * Shows one bundled audio playlist and drives playback through a bound AudioService, with an
 * AudioCacheService bound alongside for downloads and cache state. The playlist is built directly
 * from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio194573_PlaylistManager service, whose local broadcasts land in PlaylistManagerReceiver;
 * that receiver replaces the playlist field and hands it to the audio service.
 * AudioServiceReceiver turns playback broadcasts into control-bar updates (title, seek bar,
 * play/pause, blinking time) only while the service plays this activity's playlist. Shuffle and
 * repeat modes live in shared preferences and are read back from there. onStart binds both
 * services and registers the three receivers, and onStop saves the playlist, unbinds and
 * unregisters.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

public class Audio194573 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so every instance of this activity shares one helper; only shouldShowAds consults
	 * it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * True while the track info dialog (id 2) should be on screen. It is saved with the instance
	 * state, and onCreate uses it to reload the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info description. onSaveInstanceState reads it from the
	 * live scroll view, and onPrepareDialog reapplies it through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings feed the track info dialog. onPrepareDialog hides the heading,
	 * divider and text of any section whose string is null or empty, so clearing a field removes
	 * its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last stream URL whose metadata fetch failed with code -3 or -1. isNewUrl compares
	 * against it, so that URL shows empty stream info instead of being fetched again. It is
	 * volatile and survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The metadata fetch now running, if any. onDestroy cancels it, as does cancelling the
	 * progress dialog; callbacks and showTrackInfo set it back to null when they finish.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose track info is being fetched. While it is non-null it is saved as a
	 * parcelable, and onCreate then treats track info as pending.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager service. This decides whether onStop saves the playlist and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, a service connection or refreshList plays track 0 and then clears the flag. An
	 * explicit autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null until onCreateOptionsMenu runs, and also when the menu
	 * drops the refresh action; startProgress and stopProgress need it to swap in the spinner
	 * view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made while refreshItem was still null, so onCreateOptionsMenu can
	 * start the spinner once the item exists. It is saved with the instance state, so a spinner
	 * survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action. onCreate sets it for expandable
	 * playlists, and it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view is found. Several
	 * branches compare it with the no_track string to decide whether to overwrite or blank the
	 * title.
	 */
	private String statusText;

	// Main components
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected
	 * only clears serviceBound and leaves this reference in place, so every use checks it for
	 * null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache binding, so onStart binds only once and onStop unbinds only when bound.
	 */
	private boolean cacheConnected;
	private CacheCallbacks cacheCallbacks;
	/**
	 * The three receivers are registered in onStart and nulled in onStop after unregistering. The
	 * null checks keep a repeated onStart from registering a second copy.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The toolbar primary colour, which applyToolbarColors applies as the control bar background.
	 */
	private int controlsColor;
	private CacheUpdateTask cacheUpdateTask;

	// Track info
	int trackIndex = -1;

	// File save request pending info
	private int pendingType = -1;
	/**
	 * pendingType and pendingPosition hold a ringtone, notification or alarm request across the
	 * permission and write-settings flows; -1 in either means nothing is pending. pendingType (1,
	 * 2 or 3) doubles as the permission request code that onRequestPermissionsResult switches on.
	 */
	private int pendingPosition = -1;

	// Settings
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick successive messages replace the text on screen
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * activeColor and inactiveColor start at a fixed value, and applyTheme replaces them from the
	 * toolbar theme. Play, pause, time and title views use activeColor; the shuffle and repeat
	 * indicators use inactiveColor when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindingInProgress is set before
	 * bindService is called, so a second onStart before the connection arrives does not bind
	 * again; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These three flags gate the ringtone, notification and alarm entries, both when the context
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether the share action is forced onto the action bar or removed from the options
	 * menu.
	 */
	private boolean showShare = true;
	/**
	 * Toggled on every blinkTimer tick to flash the current-time view while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built in a field initializer, so it uses the looper of the thread constructing the activity.
	 * It posts dialog and track info work to run after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none. The first
	 * service connection or refreshList that sees it plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds "title (artist, album, year) uri", leaving out missing parts and their commas. For
	 * example, title "Song", no artist, album "A" and year "1999" give "Song (A, 1999)". With no
	 * title it falls back to the bare uri, and a null item gives empty text. The result is always
	 * wrapped in the listening_to string resource.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingText = item.title;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a title alone shows no empty "()".
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// The uri is appended after a space only for items that report it as shareable.
				if (item.isUriShareable())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the receiver adopts the loaded list or falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.action.LOAD", null, Audio194573.this, Audio194573_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194573_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	final protected String getActivityTitle()
	{
		return getString(R.string.Audio194573_activity_title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void applyToolbarColors(int primaryColor, int textColor)
	{
		// -1 means no primary colour was supplied, so the control bar keeps its background. The
		// text colour is still passed on, and applyTheme resolves -1 from the theme.
		if (primaryColor != -1)
		{
			controlsColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsColor);
		}
		applyTheme(textColor);
	}

	@Override
	final protected boolean shouldShowAds()
	{
		// Ads show when the shared helper reports the "none" key as enabled for this activity.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	final protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		// The base loadAds runs first, and the banner then goes into this layout's contentAdLayout
		// container.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the ViewStub must be inflated before the buttons are looked up, and the
		// layout manager must exist before refreshList (called on the non-expandable path below)
		// restores the scroll position.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio194573_activity_title);

		// Controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub exists only on the first inflation. Setting NO_ID keeps whatever id the
		// music_controls layout root declares instead of overriding it, and a null result hides
		// the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View result = stub.inflate();
			if (result == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons may already be cached from earlier, so they are looked up only when missing;
		// a missing view simply gets no listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the playlist view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter updates skip a full
		// re-measure of the list.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the saved state
		boolean trackInfoPending;
		// Restores dialog and status state. trackInfoPending becomes true when the dialog was
		// showing or a fetch was in flight (trackInfoItem non-null), and the playlist is then
		// reloaded with a zero maximum age.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown at once, before any service connection brings fresh
			// playback text.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// See if there is a track number in the starting intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. It is consumed by the first service connection or
			// refreshList that finds both the playlist and the service ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Set up the playlist manager and get the current playlist (create a new one if necessary)
		if (!Audio194573_PlaylistManager.isLoading(this))
		{
			// This branch runs only when the manager is not already loading. Expandable playlists
			// load asynchronously from the saved file; the rest are built synchronously from the
			// resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio194573_track_types, R.array.Audio194573_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 hours is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
				long maxAgeMillis = 86400000L; // 24 hours
				if (showingTrackInfo || trackInfoPending)
				{
					// A pending track info dialog asks for age 0, so the saved file is not reused
					// as is.
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Builds the list from the files, titles, descriptions and types arrays inside the
				// asset folder. The modes come from preferences, and the id is this class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio194573/playlist_662325_661033_194573";
				expander = expander.fromResources(this, R.array.Audio194573_track_files, R.array.Audio194573_track_titles, R.array.Audio194573_track_descriptions,
						R.array.Audio194573_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running, for example one started before recreation, so no new
			// request is made. Without saved state the flags are recomputed. If an expansion is in
			// progress the spinner starts, or is deferred until the menu exists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio194573_track_types, R.array.Audio194573_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio194573_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Theme
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The current rotation is recorded when a default display is available.
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyTheme to take the active colour from the toolbar theme's text colour.
		applyTheme(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// If the permission is now granted the pending request resumes through the storage check;
		// otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
					requestStorageAndSet(pendingType, pendingPosition);
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled with interruption allowed and its pending item cleared. The blink
		// timer is stopped so its runnable no longer touches the views.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row and the playback state, so refreshList can scroll back
		// to the same row later.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists depend on the manager. An EXPANDED status triggers a fresh
		// expansion, and a SAVED status reloads the file with the 24-hour maximum age.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio194573_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved only when a fetch is pending, so onCreate sees null otherwise. The
		// scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is kept.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is refreshed from preferences on every start, but the bind intent below
		// carries player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent bindIntent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected)
		{
			// The cache service is bound on every start that finds it disconnected; its connection
			// callback then selects and preloads the cache files.
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the receiver for the main audio service
		if (audioReceiver == null)
		{
			// The five playback actions arrive through LocalBroadcastManager, so only broadcasts
			// sent inside this app's process reach the receiver.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Set up the receiver for the ringtone service
		if (ringtoneReceiver == null)
		{
			// The receiver is registered for the ringtone-set and error actions.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Set up the receiver for the playlist manager service
		if (playlistReceiver == null)
		{
			// Covers loaded, not-loaded, saved, expanded and error results from the playlist
			// manager service.
			IntentFilter managerFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, managerFilter);
			}
		}

		// Update UI
		updateTrackView();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving. The task is cancelled,
		// services unbound and receivers unregistered. The cached title view and seek bar are
		// dropped so the next updateTrackView looks them up again and resets the title.
		if (playlistExpandable)
		{
			if (!Audio194573_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheConnected)
		{
			this.unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null titleView makes updateTrackView overwrite the title with the service's
		// now-playing text on the next start.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef. serviceBound is set here, not in
			// onStart, because binding is asynchronous.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateTrackView();

			// Blink the UI if appropriate
			if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Sync with the playlist the service is playing
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.isSameAs(p))
					{
						// After this swap the field and the service refer to the same Playlist
						// object, so later shuffles and index changes apply to both.
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// If there is an auto-play request, start the playback
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are refreshed from the preferences, which hold the modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheConnected = true;
			// Selects the shared cache file and preloads this activity's own cache file on each
			// connection.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio194573_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			// cacheCallbacks is cleared along with the connection flag.
			cacheCallbacks = null;
		}
	};

	/**
	 * Turns playback broadcasts into control-bar updates. Every action is ignored unless the
	 * service is playing this activity's playlist, so another activity's playback cannot change
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// See if this is for the current playlist
			if (!isCurrentPlaylistActive())
				return;
			if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Enum.valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException for a
				// missing extra.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Paused shows the play button and starts flashing the current time.
					case Paused:
						updateControls(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Playing:
						updateTrackView();
						updateControls(true);
						stopBlink();
						break;
					// Stopped resets the seek bar (looked up if needed) and the time. It blanks
					// the title unless the title already shows no_track, so a stopped player shows
					// an empty title.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						stopBlink();
						// Change track title if necessary
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the service's now-playing text and the pause button, and
					// zeroes the position before the new track starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row's playing or paused indicator
				// matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updateTrackView has found the seek bar.
				if (seekBar != null)
				{
					int newPosition = intent.getIntExtra("com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// unless the title already shows no_track, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action))
			{
				// A service error replaces the track title; an error without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the field, keep the
	 * modes stored in preferences, are synced with the service and redrawn. An expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// This is decided before the field is replaced, because it compares the service's
				// playlist with the old one. The service receives the new list only if its
				// playlist is missing or the same as the old one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist p = Audio194573_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// Modes from preferences override whatever the loaded file carried.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back straight away with the modes just applied.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateTrackView();

					// Blink the UI if appropriate
					if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				// This is the same rule as for PLAYLIST_LOADED. No save follows here, because
				// expandPlaylist asks the manager to save after expanding.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					updateService = false;
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist p = Audio194573_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist stops whether or not a playlist was
				// returned.
				stopProgress();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
					switch (pStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncWithService(Playlist newPlaylist)
	{
		// Both callers assign the new list to the playlist field first, so matches(playlist)
		// compares the service list with newPlaylist. If the service holds a different playlist
		// the method returns without touching the service; otherwise the service's current track
		// is carried over by index, item or uri.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare() is called before the comparison below, so matches works on
				// refreshed state.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is reused directly when its item is the service's
					// current item. For example, index 3 holding the playing item makes 3 the new
					// current index, if it is valid in the new list.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							// Otherwise the playing item is searched for in the new list, first as
							// an item and then by uri. A track that moved from row 3 to row 5
							// therefore stays selected at row 5.
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so the row indicators of the new list
				// match the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// PlaylistAdapter.ContextMenuListener callback
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		// Invalid positions and a missing playlist produce no menu. The group id encodes the
		// action and the item id the position: 6 is info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. onContextItemSelected decodes them.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony; a device without a phone radio gets no entry.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	// PlaylistAdapter.ItemClickListener callback
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other tap plays that row.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio194573_activity_title);
	}

	private void requestStorageAndSet(int type, int position)
	{
		// type is 1, 2 or 3 (ringtone, notification, alarm), and the pending fields are filled
		// before the permission check so any asynchronous path can resume. When storage permission
		// is already granted, the sound is set at once and the pending fields cleared.
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		pendingType = type;
		pendingPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
		else
		{
			// If the system wants a rationale, a dialog explains first. Its OK button requests the
			// permission with pendingType as the request code; Cancel, any other button or
			// dismissal drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio194573.this, new String[] { permission }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else
			{
				// type is the request code, so onRequestPermissionsResult maps codes 1 to 3 back
				// to the ringtone types.
				ActivityCompat.requestPermissions(this, new String[] { permission }, type);
			}
		}
	}

	private void requestWriteSettings(int type, int position)
	{
		// The request is parked while the user visits the system write-settings screen;
		// onActivityResult with code 50 picks it up again.
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A "package:" URI opens the write-settings page for this app's own
						// package.
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app662325"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position, and -1 means the item did not come from the row
		// menu, so the base class handles it.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Group 6 shows the indeterminate progress dialog. onPrepareDialog then starts the fetch
		// for trackInfoItem.
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem t = playlist.getItem(position);
				if (t != null)
				{
					t.type.isLiveStream();
					trackInfoItem = t;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Each sound type first needs system-settings write access and then storage
			// permission. Without write access the user is sent to the settings screen, and the
			// request resumes from onActivityResult.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			// Shares the row's formatted now-playing text as plain text through the system
			// chooser. A missing playlist or item shows a toast instead.
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null)
						{
							String nowPlayingText = getNowPlayingText(shareItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Downloads the row into the cache, either through the bound cache service or by
			// starting the service with a DOWNLOAD intent. Live streams and non-downloadable items
			// are skipped.
			case 12:
				// Cache track
				if (playlist != null)
				{
					AudioItem t = playlist.getItem(position);
					if (t != null)
					{
						if (t.isDownloadable() && !t.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(t.uri);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", t.uri);
								i.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
				}
				break;
			// This cancels any download running for the row's uri, and only when the cache service
			// is bound.
			case 13:
				// Auto cache
				if (playlist != null && cacheService != null)
				{
					AudioItem t = playlist.getItem(position);
					if (t != null)
					{
						cacheService.cancelDownload(t.uri);
					}
				}
				break;
			// Deletes the cached file for the row's uri, directly or through a DELETE intent when
			// the service is not bound.
			case 19:
				// Clear from cache
				if (playlist != null)
				{
					AudioItem t = playlist.getItem(position);
					if (t != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(t.uri);
						}
						else
						{
							Intent i = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", t.uri);
							startService(i);
						}
					}
				}
				break;
			case 14:
			case 15:
				// Play track
				playTrack(position);
				getEventName();
				getString(R.string.Audio194573_activity_title);
				break;
			// Download and play. A service PendingIntent for the PLAY action is built carrying the
			// track index, playlist id, manager prefix, title and a nested PendingIntent that
			// reloads the playlist file. The cache service is handed this PendingIntent together
			// with the download, with autoplay on.
			case 11:
				// Download and play track
				if (playlist != null)
				{
					AudioItem t = playlist.getItem(position);
					if (t != null)
					{
						if (t.isDownloadable() && !t.type.isLiveStream())
						{
							int alarmId = IdGenerator.next();
							Playlist p = playlist;
							String trackTitle = t.title;
							Intent i = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY", null, Audio194573.this, AudioService.class);
							i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
							i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
							if (p != null)
								i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", p.id);
							i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX", Audio194573_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								i.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", trackTitle);
							Intent loadIntent = Audio194573_PlaylistManager.createLoadIntent(Audio194573.this, "Audio194573_playlist.json");
							// Each PendingIntent gets its own IdGenerator request code, so the
							// system does not merge the two.
							i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio194573.this, IdGenerator.next(),
									loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(Audio194573.this, alarmId, i, 0);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(t.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", t.uri);
									intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio194573_activity_title);
							}
							else
							{
								Toast.makeText(Audio194573.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Pause, stop and restart act only when the row is the current track of the playlist
			// the service is playing.
			case 16:
				// Pause track
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17:
				// Stop track
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			// For the current track, restart seeks to 0 and zeroes the cached progress. For any
			// other row, only the cached progress is zeroed, if the cache service is bound. Rows
			// are redrawn after either.
			case 18:
				// Restart track
				if (audioService != null && playlist != null)
				{
					boolean restarted = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.updateProgress(playlist.getUri(position), 0);
						restarted = true;
					}
					else if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getUri(position), 0);
						restarted = true;
					}
					if (restarted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon, or removed entirely.
		if (showShare)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. Now that refreshItem is known,
		// a deferred startProgress request can take effect.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled here, including the shuffle entries, fall through to the base
		// class.
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved first so the rebuilt list reopens at the same row;
				// the expansion result arrives as PLAYLIST_EXPANDED.
				savePosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio194573_activity_title);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
			// Repeat entries apply only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				shuffleMode = item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text comes from the service when it has a track: its now-playing text
				// (unless it is no_track) plus the shareable uri. Otherwise it comes from the
				// playlist's current item, with a formatted title as the final fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}
					// Add the URL of the playing item if it can be shared
					AudioItem playbackItem = audioService.getCurrentItem();
					if (playbackItem != null && playbackItem.isUriShareable())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += playbackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(playlistItem);
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, TitleFormatter.format(this, trackIndex));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
				handled = true;
				break;
			}
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entries that match the modes stored in preferences each time the menu
		// opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (currentRepeatMode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the pending types 1 to 3, and the stored pendingPosition supplies
		// the row. The pending fields are cleared afterwards whether or not permission was
		// granted.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
		// fetch. Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not restored.
		switch (id)
		{
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				// Progress dialog while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. A missing title shows track_has_no_title,
		// and every other section is shown only when its text is non-empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String title = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}
				View v = trackInfoView.findViewById(R.id.artist_heading);
				View sv = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (sv != null)
						sv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.album_heading);
				sv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (sv != null)
						sv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.year_heading);
				sv = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (sv != null)
						sv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				sv = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (sv != null)
						sv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.description_heading);
				sv = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (sv != null)
						sv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch. Live streams fetch stream metadata unless their URL
			// failed last time; assets are read from the APK; other items are fetched remotely.
			// Each path ends in dialog 2.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						trackInfoItem = item;
						HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback()
						{
							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 record the URL. Other errors leave
								// lastBadHtml as it was, so the same URL is fetched again next
								// time.
								if (code == -3 || code == -1)
									lastBadHtml = url;
							}

							@Override
							public void onResult(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						// The URL failed before, so the dialog opens with an empty ShoutcastInfo
						// instead of fetching again.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The progress dialog is dismissed, the artist, album and year found
							// are copied in along with the item's title and description, and the
							// info dialog opens scrolled to the top.
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String uri = item.uri;
							// Asset uris are relative to the playlist folder. For example, folder
							// "F" and uri "x.mp3" open "F/x.mp3", and an empty folder leaves the
							// uri unchanged.
							String folder = playlist != null ? playlist.folder : "Audio194573/playlist_662325_661033_194573";
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch clears the task state and posts a fallback
							// dialog showing the item's own text.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// No item was pending, so the progress dialog is removed. The removal is posted so
				// it happens after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Task state is cleared at once, and the dialog work is posted to the handler so it runs on
	 * the handler's thread after the current callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// The comparison with ShoutcastInfo.empty() is by reference. With real info, a
					// song title is added below the item title after a blank line: "Radio" and
					// song "Tune" become "Radio", a blank line, then "Tune".
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero streamStatus reads as online. The listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null uri or for the URL that last failed. Any other uri counts as new.
	 */
	private boolean isNewUrl(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain icon in the inactive colour. ONE_TRACK shows the repeat-one icon and
		// ALL_TRACKS the plain icon, both ending in the active colour. Any other value gets the
		// inactive tint and returns early.
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int colorIndicator = 0;
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorIndicator = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorIndicator = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorIndicator = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(colorIndicator, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the playlist, the icon and the "REPEAT_MODE" preference.
		// commit writes synchronously, so an immediate getRepeatMode already sees the new value.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String prefValue = repeatMode.name();
				editor.putString("REPEAT_MODE", prefValue);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int colorIndicator = 0;
			switch (shuffleMode)
			{
				// SHUFFLE keeps whatever drawable is present and changes only the tint; the other
				// modes restore the shuffle icon first.
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorIndicator = inactiveColor;
					break;
				case SHUFFLE:
					colorIndicator = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(colorIndicator, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Turning shuffle on reorders the activity's playlist. The service's list is shuffled only
		// when its order differs from ours or we have none; when both fields hold the same object
		// it has just been shuffled and is left alone.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String prefValue = shuffleMode.name();
				// Stored under "PLAYLIST_MODE", which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", prefValue);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument;
		// dismissal goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateControls(boolean forceShowPause)
	{
		// The pause button shows only when the caller asks for it and the service plays this
		// playlist. For example, a Playing broadcast for another playlist still shows play.
		boolean canShowPause = false;
		if (forceShowPause && isCurrentPlaylistActive())
			canShowPause = true;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(canShowPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(canShowPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when there is no service or no playlist, or when the service holds a playlist that
	 * isSameAs does not match.
	 */
	private boolean isCurrentPlaylistActive()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
				return true;
		}
		return false;
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. If none is (NO_POSITION), 0 is stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			// These values go to the activity's private preferences, not the named file from
			// getPrefs that holds the modes. refreshList reads "listIndex" back from here.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						AudioService.PlaybackState pState = playlist.playbackState;
						String pStateString = pState.name();
						editor.putString("playerState", pStateString);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named file shared with any code that opens the same name. It holds REPEAT_MODE and
		// PLAYLIST_MODE.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	private boolean canWriteSettings()
	{
		// Before Android M the permission is granted at install time, so only M and later ask
		// Settings.System.canWrite.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise any phone type other
		// than NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int position, int type)
	{
		// External storage must be mounted and the row must hold a valid item. Live streams cannot
		// be set, and the ringtone type also needs telephony. SetRingtoneService does the actual
		// work, given the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type)
	{
		int typeResId = 0;
		// Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
		// any other value.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeResId);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void startProgress()
	{
		// Replaces the refresh item's view with the spinner layout. Before the menu exists the
		// request is recorded instead, and onCreateOptionsMenu starts it.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopProgress()
	{
		if (refreshItem != null)
		{
			// Clears the spinner if the item exists and always drops a deferred request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void showToast(String msg)
	{
		// Empty or null messages are ignored.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyTheme(int color)
	{
		// -1 asks for the toolbar theme's text colour; if the theme attribute is missing, the
		// previous activeColor is kept. inactiveColor is then derived as the theme's secondary
		// text colour for that active colour.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// recolour them for their current mode.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(activeColor);
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once and then only given the new playlist, so the view keeps its
		// adapter across reloads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio194573));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePosition, defaulting to 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		// Start a pending auto-play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. Because && binds tighter than ||, a paused service on this playlist is
				// not restarted. The requested track is cleared even when it is not played.
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent, so the service finds it when it runs.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.action.SAVE", null, this, Audio194573_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194573_playlist.json");
		Audio194573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int position)
	{
		// The current index is updated first, so the service starts from the tapped row. The item
		// is read through the adapter, so nothing plays before refreshList has created it.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPlayAction(), null, Audio194573.this, audioService.getClass());
				i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
				startService(i);
				titleView = null;
				// The cleared titleView makes updateTrackView overwrite the title. If the service
				// is not bound yet, it is bound with the same play intent instead.
				if (!serviceBound)
				{
					bindingInProgress = true;
					this.bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateTrackView();
				}
			}
		}
	}

	private void updateTrackView()
	{
		// The seek bar is looked up again on each call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);
				// The maximum is the service's duration. A position of -1 means it is unknown and
				// shows 0:00. While playing, progressRunnable is scheduled one second later to
				// keep the bar moving.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					String timeString = "0:00";
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					timeString = "0:00";
					progress = audioService.getDuration();
					if (progress != -1)
					{
						timeString = TimeFormatter.format(progress);
					}
					setTotalTime(timeString);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist. The time label follows
						// the drag either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}
				});
				updateControls(audioService.isPlaying());
			}
			else
			{
				// With no service, or another playlist playing, the bar is disabled and the whole
				// control area resets to the no-track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String s)
	{
		// statusText is updated even when no title view exists, so later comparisons and saved
		// state stay accurate.
		statusText = s;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(s);
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	@Override
	public void onClick(View v)
	{
		Intent i;
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play sends the playlist to the service and plays its current index, or index
					// 0 when there is no playlist.
					Playlist currentPlaylist = playlist;
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					i = new Intent(audioService.getPlayAction(), null, Audio194573.this, audioService.getClass());
					int trackToPlay = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					i.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", trackToPlay);
					i.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getString(R.string.Audio194573_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service when it plays this playlist. Otherwise only
				// the local current index moves, and the rows are redrawn to show it.
				if (isCurrentPlaylistActive())
				{
					i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
					i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle flips between SEQUENTIAL and SHUFFLE, shows a toast for the new state
				// and persists it.
				Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
				// each step.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode)
				{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app662325.Audio194573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio194573_PlaylistManager.class);
		// The manager is seeded with a playlist carrying only the folder, modes and id, and the
		// intent passes the resource array ids to expand from. SAVE_AFTER_EXPANDING has the result
		// written to the JSON file, and the answer arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio194573/playlist_662325_661033_194573";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio194573_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array.Audio194573_track_files);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio194573_track_titles);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio194573_track_descriptions);
		serviceIntent
				.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio194573_track_types);
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194573_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startProgress();
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name defaults to OFF, and valueOf throws if a stored name matches no
			// constant. The playlist and service fallbacks apply only when no preferences object
			// is returned.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same rule as getRepeatMode, with SEQUENTIAL as the default name and final fallback.
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms only while the service is playing. The chain ends
			// once playback stops or onStop nulls seekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String timeString = "0:00";
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private void stopBlink()
	{
		// Blinking stops only when the time view has been found; the view is then left visible so
		// it is not stuck hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view's visibility: with blinkVisible false it is hidden and
			// the flag turns true, and on the next tick it shows again.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles the cache records of each playlist item with the files on disk and with the
	 * service's playback, and returns whether any row changed. Everything is read through
	 * activity, which must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio194573 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
				boolean clearQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Only the service's current item is compared with each row when this playlist
					// is active; otherwise an empty item is used, so no row counts as current.
					boolean currentIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = currentIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					String uri = "";
					AudioItem testTrack;
					CacheItem status = null;
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;
						testTrack = activity.playlist.getItem(i);
						if (testTrack == null)
							continue;
						uri = testTrack.uri;
						boolean isCurrentTrack = testTrack.isSameAs(currentTrack);
						if (activity.cacheService.isReady(uri))
						{
							status = activity.cacheService.getItem(uri);
							// A pinned entry is unpinned when caching is off, its file name is
							// empty or its file no longer exists.
							if (status.pinned)
							{
								if (!autoCacheEnabled || activity.cacheService == null || status.fileName == null || status.fileName.length() <= 0 ||
										!new File(activity.cacheService.getFilePath(status.fileName)).exists())
								{
									activity.cacheService.setPinned(uri, false);
									dataChanged = true;
								}
							}
							else
							{
								// A downloaded, unpinned entry becomes pinned when its file exists
								// and is reset to NONE otherwise.
								if (status.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!autoCacheEnabled || activity.cacheService == null || status.fileName == null || status.fileName.length() <= 0 ||
											!new File(activity.cacheService.getFilePath(status.fileName)).exists())
									{
										activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setPinned(uri, true);
									}
									dataChanged = true;
								}
							}
							CacheItem.CacheState cacheState = status.state;
							// With auto-download on, queued downloadable items that are not live
							// streams start downloading. A PLAYING or STREAMING mark left on a row
							// that is no longer current becomes STOPPED.
							if (clearQueued && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (testTrack.isDownloadable() && !testTrack.type.isLiveStream())
									activity.cacheService.downloadFile(testTrack.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!(currentIsActive && isCurrentTrack))
								{
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						// Update the status of the track that is currently playing
						if (currentIsActive && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
								dataChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the file checks run. A pinned entry with a valid
					// file and an entry that is not downloaded are skipped without marking a
					// change.
					int size = activity.playlist.size();
					String uri = "";
					AudioItem testTrack;
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
							break;
						testTrack = activity.playlist.getItem(i);
						if (testTrack == null)
							continue;
						uri = testTrack.uri;
						if (activity.cacheService.isReady(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.pinned)
							{
								if (!autoCacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() <= 0 ||
										!new File(activity.cacheService.getFilePath(item.fileName)).exists())
								{
									activity.cacheService.setPinned(uri, false);
								}
								else
								{
									continue;
								}
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (!autoCacheEnabled || activity.cacheService == null || item.fileName == null || item.fileName.length() <= 0 ||
										!new File(activity.cacheService.getFilePath(item.fileName)).exists())
								{
									activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.cacheService.setPinned(uri, true);
								}
							}
							dataChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.cacheService;
			}
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean success = (Boolean)result;
			// Rows are redrawn only when the task was not cancelled, something changed and the
			// list view still exists.
			if (!isCancelled() && success && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

}
