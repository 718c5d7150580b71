/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and mirrors playback in a seek bar, time
 * labels, a title and the transport buttons. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded, expanded and saved through
 * Audio194599_PlaylistManager, whose results come back as local broadcasts. Service binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcast-driven updates
 * reach the screen only while it is started. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's playlist.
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
 * One instance serves as the transport buttons' click listener and as the adapter's item-click and
 * context-menu callback, so all user input on this screen comes through here.
 */
public class Audio194599 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	/**
	 * Lowercases the activity type word and appends a suffix, which yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
	 * ads are enabled.
	 */
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Saved background color for controls.
	 */
	private int controlsColor;

	/**
	 * Saved text for status message.
	 *
	 * May be a real error message or "No Track".
	 */
	private String statusText;

	/**
	 * Set only by serviceConnection.onServiceConnected and cleared in onDestroy. It is null until
	 * binding completes, which is why every use below checks it first.
	 */
	private AudioService audioService;
	/**
	 * Doubles as the registration marker: onStart registers only while it is null, and onStop
	 * unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the cache-related context menu actions fall back to starting
	 * AudioCacheService with an explicit action intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcasts stay inside this process; all three receivers are registered through this
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
	 * its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved and restored so a recreated dialog reopens at the
	 * same place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text shown in info dialog 2. They are written into the saved
	 * state so the dialog can be rebuilt after recreation, and an empty or null value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means progress dialog 3 is in flight; it
	 * is parcelled into the saved state so onCreate can treat the fetch as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Current info fetch. It is cancelled in onDestroy and when the progress dialog is cancelled,
	 * and cleared once a result or an error arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Last live-stream URL whose metadata fetch failed with code -3 or -1. isNewHtml compares
	 * against it, so that URL is shown with empty metadata instead of being fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand. The list then
	 * goes through load, expand and save requests instead of being built inline in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once both the playlist and the
	 * service are available.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and also when the refresh item has been removed;
	 * show/hideRefreshAction only touch it when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means a refresh spinner was wanted before the menu item existed. onCreateOptionsMenu
	 * then shows it; the flag is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
	 * state.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * The playlist the list shows. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, so the two share one current index.
	 */
	private Playlist playlist;
	private CacheCallbacks progressTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to TitleFormatter to build fallback share text when no track text is available.
	 */
	int lastPlayedIndex = -1;

	/**
	 * Pending ringtone request kept across permission dialogs and the system settings screen: type
	 * 1 ringtone, 2 notification, 3 alarm, plus the list position. -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Re-read from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * ARGB defaults with partial alpha. applyThemeColors overwrites both from the toolbar theme
	 * when one is set.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true after onServiceConnected. serviceBinding is set before bindService so
	 * onStart doesn't bind twice while a connection is still pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate which context menu entries onCreateItemMenu adds and which actions
	 * onContextItemSelected performs.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Visibility of the elapsed-time label for the next blink tick; progressTicker flips it on
	 * each run.
	 */
	private boolean progressVisible = false;

	/**
	 * Constructed with the activity on the main thread, so runnables posted to it from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate, or -1 if no display was returned.
	 */
	private int rotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once
	 * by refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass presumably calls setContentLayout, since the findViewById calls below
		// depend on the content view being set.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio194599_activity_title);

		/*
		 * Create the music controls manually because ViewStub doesn't like
		 * include tags.
		 */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is absent when the layout has no music-controls placeholder; then only the
		// null-checked lookups below are affected.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// applyToolbarColors later looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				/* Hide it if the layout doesn't have any controls. */
				stub.setVisibility(View.GONE);
			}
		}

		/* Get transport controls. */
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

		/* Get mode indicators. */
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; unlike the controls, it is used without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		/* True if a track info dialog was showing or being prepared. */
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending;
		// it later picks the playlist load's max age.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text, including an error message, that the service last reported.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the refresh-spinner and menu flags, so a recreated activity resumes an
			// expansion indicator it had before.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, decide here how the playlist is obtained; otherwise its pending
		// broadcast will deliver the playlist.
		if (!Audio194599_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio194599_track_types, R.array.Audio194599_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While the info dialog is shown or
				// being restored, a max age of 0 is passed instead.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This folder must match the one in expandPlaylist and the asset-path fallback in
				// onPrepareDialog, or asset lookups resolve to different paths.
				builder.folder = "Audio194599/playlist_662325_661033_194599";
				builder = builder.fromResources(this, R.array.Audio194599_track_files,
					R.array.Audio194599_track_titles,
					R.array.Audio194599_track_descriptions,
					R.array.Audio194599_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedPlaylistMode();
				builder.repeatMode = getSavedRepeatMode();
				// expandPlaylist sets the same id, so playlists from either path carry one
				// identifier.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			/* Playlist is loading or being expanded. */
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio194599_track_types, R.array.Audio194599_track_files);
			}
			/* If it's expanding, start indicating it. */
			if (Audio194599_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		/* Volume keys control the music stream. */
		setVolumeControlStream(3);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}

		// Apply theme overrides
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling with interruption stops the info fetch from finishing and posting dialog
		// changes after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		// Stops any blinking still scheduled for the elapsed-time label.
		progressTicker.stop();
		super.onDestroy();
	}

	/**
	 * Sets the track title text view and remembers it as the status text.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, because onSaveInstanceState and
		// the placeholder comparisons read it.
		statusText = title;
		/* Get view if necessary. */
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lazily looks up and caches the view, since onStop and playTrack may clear the cached
	 * references.
	 */
	private void setCurrentTimeText(String time)
	{
		/* Get view if necessary. */
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		/* Get view if necessary. */
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists need work here. EXPANDED status triggers a fresh expansion;
		// SAVED reloads the stored file with a 24-hour max age; any other status leaves the
		// manager alone.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio194599_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read on each start so changes made elsewhere apply when returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action also passes player type 0. serviceBinding stays true until
		// onStop clears it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start in which it isn't already bound;
		// cacheConnection fills audioCacheService.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/* Register to receive messages. */
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// If the service isn't connected yet, this shows the "no track" state; onServiceConnected
		// calls it again once the service is available.
		updateSeekBar();
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder
			service)
		{
			// The binder carries a reference to the service instance, so this cast assumes the
			// same-process binder type.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Tells the cache service which data file to use and which one to preload.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio194599_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Disconnection drops both the bound flag and the progress callbacks.
			cacheBound = false;
			progressTask = null;
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the expandable playlist on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio194599_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancellation is checked inside the sync loop, so the task ends early instead of touching
		// unbound services.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregistered receivers are nulled so onStart registers fresh instances.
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

		/* Clear the GUI references. */
		trackTitleView = null;
		// The cached title and seek bar views are dropped and looked up again on next use.
		seekBar = null;

		// Clears the spinner and the pending flag; an expansion still running at the next start is
		// shown again by onCreate or the EXPANDED broadcast.
		hideRefreshAction();
	}

	private void showRefreshAction()
	{
		// If the menu item exists, the spinner is shown now and nothing stays pending. Otherwise
		// refreshing stays true so onCreateOptionsMenu shows it later.
		boolean inProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			inProgress = false;
		}
		refreshing = inProgress;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshing = false;
	}

	private void savePosition()
	{
		if (layoutManager == null) {
			return;
		}

		// Uses the first fully visible row. It is -1 when no row is fully visible, as with an
		// empty list, and is then stored as 0.
		int lastIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (lastIdx == -1) {
			lastIdx = 0;
		}

		/* Save the position and playlist information. */
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", lastIdx);
				if (playlist != null) {
					// Records the playlist's playback state and current index next to the scroll
					// position.
					ed.putString("playerState", playlist.playbackState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Updates the seek bar, elapsed time, and total time controls.
	 *
	 * Also calls updatePlayPauseVisibility().
	 */
	private void updateSeekBar()
	{
		// Looked up on every call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		/*
		 * If audioService is null, this will be called again when the
		 * service is connected.
		 */
		if (seekBar != null) {
			// When the service is absent or plays a different playlist, all controls reset to an
			// idle "no track" state and rows are redrawn.
			if (audioService == null || !isPlaybackOnPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops any blinking and leaves the elapsed time visible.
				startProgressTicker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Seek bar positions and the duration share one scale, so setProgress(pos) below
				// lines up with the service's position.
				seekBar.setMax(audioService.getDuration());
				// The service text replaces the title only when nothing or the placeholder is
				// shown, so an error message set by the ERROR broadcast stays visible.
				if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String text;
				// A position of -1 means the service doesn't know it, so the bar and label show
				// zero.
				if (pos != -1) {
					seekBar.setProgress(pos);
					text = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int dur = audioService.getDuration();
				text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
				setTotalTimeText(text);

				/* If it's still playing, start the timer. */
				if (audioService.isPlaying()) {
					// Starts the one-second update loop; progressRunnable keeps reposting itself
					// while playback continues.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only when the service is playing this playlist; the time
			// label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
				{
					if (fromUser && audioService != null) {
						if (isPlaybackOnPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Displays the play or pause button, whichever is appropriate.
	 */
	private void updatePlayPauseVisibility(boolean state)
	{
		// The pause button shows only when playing and the service is on this playlist. A playing
		// service on another playlist still shows play here.
		boolean playing = state && isPlaybackOnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts playing the track at the given index through the audio service.
	 */
	private void playTrack(int index)
	{
		final PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null) {
			// The local current index is set before the service is told, so the list and the later
			// PLAY intent agree on the track.
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is played when the adapter or the item at that index is missing, or the service
		// isn't bound.
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			// The service takes this playlist, starts from offset index 0 with auto-play off, and
			// then gets an explicit PLAY intent carrying the index.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;

			// If not bound yet, binds with the same intent; onServiceConnected then refreshes the
			// controls. Otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stops the blink timer and makes the elapsed time visible.
	 */
	private void startProgressTicker()
	{
		// Despite the name, this stops the blink timer. It only acts once the time view has been
		// looked up.
		if (progressTicker != null && currentTimeView != null) {
			/* We want to always end with a visible text view. */
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the elapsed time.
	 */
	private void blinkCurrentTime()
	{
		// Starts toggling the elapsed-time label; used when playback is paused.
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	private void resetSeekBar()
	{
		// Resets the bar and the elapsed label to zero; the total time is left as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Each tick applies progressVisible and then flips it, so the label alternates between visible
	 * and invisible while the timer runs.
	 */
	BlinkTimer progressTicker = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				/* If the view is null, there's nothing to do. */
				if (currentTimeView != null) {
					currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
					progressVisible = !progressVisible;
				}
			}
		});

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration-change instance is being retained; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and playback snapshot on every pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle args)
	{
		super.onSaveInstanceState(args);
		// The pending item is saved only while a fetch is running; its presence on restore marks
		// the fetch as pending.
		if (gettingTrackInfoItem != null) {
			args.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		args.putString("LastBad7Html", lastBadHtml);
		args.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise no offset is
		// written and onCreate restores the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller;
			scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				args.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		args.putString("TrackInfoTitle", trackInfoTitle);
		args.putString("TrackInfoAlbum", trackInfoAlbum);
		args.putString("TrackInfoArtist", trackInfoArtist);
		args.putString("TrackInfoYear", trackInfoYear);
		args.putString("TrackInfoShoutcast", trackInfoShoutcast);
		args.putString("TrackInfoDescription", trackInfoDescription);
		// These three flags let onCreate and onCreateOptionsMenu rebuild the refresh state after
		// recreation.
		args.putBoolean("StartProgressWhenActionReady", refreshing);
		args.putBoolean("NeedRefreshAction", refreshNeeded);
		args.putBoolean("PlaylistIsExpandable", playlistExpandable);
		args.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle args)
	{
		super.onRestoreInstanceState(args);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*-------------------------------------------------------------------*/
	/*						Theme Handling								 */
	/*-------------------------------------------------------------------*/

	/**
	 * Applies the theme to appropriate views, mostly in the content frame.
	 */
	@Override
	protected void applyToolbarColors(int backColor, int foreColor)
	{
		// -1 is the "no background colour" value; any other colour is remembered and painted onto
		// the music-controls bar.
		if (backColor != -1) {
			controlsColor = backColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(foreColor);
	}

	/**
	 * Applies color scheme to views in the content frame.
	 *
	 * With -1, the active color is taken from the toolbar theme.
	 */
	private void applyThemeColors(int themeColors)
	{
		// With -1 the active colour comes from the toolbar theme's text colour. If no toolbar
		// theme is set, activeColor keeps its previous value.
		if (themeColors == -1) {
			int iToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (iToolbarTheme != 0) {
				themeColors = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iToolbarTheme));
				activeColor = themeColors;
			}
		}
		else {
			activeColor = themeColors;
		}

		// inactiveColor starts equal to activeColor, then becomes the theme's secondary text
		// colour when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Transport buttons and text use activeColor. Shuffle and repeat start in inactiveColor,
		// and their update methods switch to activeColor when the mode is on.
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
		if (prevButtonView != null) {
			prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonView = (ImageView) findViewById(R.id.next);
		if (nextButtonView != null) {
			nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null) {
			shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null) {
			repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}

	}

	/*-------------------------------------------------------------------*/
	/*								Misc.								 */
	/*-------------------------------------------------------------------*/

	@Override
	protected String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio194599_activity_title);
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean shouldShowAds()
	{
		// Asks the shared helper whether ads are enabled for the "none" key.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadAds()
	{
		super.loadAds();
		// Re-attaches the banner after the superclass loads ads.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/*-------------------------------------------------------------------*/
	/*							Menu Items								 */
	/*-------------------------------------------------------------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// After inflation, share and refresh are kept or removed depending on shareVisible and
		// refreshNeeded.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// A spinner that was pending before the menu existed is shown now; showRefreshAction then
		// clears the pending flag.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)  {
				showRefreshAction();
			}
		}
		else {
			// Nulling the field keeps show/hideRefreshAction from touching an item that was
			// removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	private SharedPreferences getPrefs()
	{
		// App-wide named preferences holding the shuffle and repeat modes, separate from the
		// activity preferences used by savePosition.
		return getSharedPreferences("com.mivorio.dev661033.app662325.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode val = null;
		if (prefs != null) {
			// The default yields SEQUENTIAL when nothing is stored. valueOf throws
			// IllegalArgumentException if the stored string names no constant.
			val = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// valueOf never returns null, so this fallback runs only when prefs is null: the local
		// playlist's mode, else the service's, else SEQUENTIAL.
		if (val == null) {
			if (playlist != null) {
				val = playlist.shuffleMode;
			}
			else if (audioService != null) {
				val = audioService.getShuffleMode();
			}
			else {
				val = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return val;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode val = null;
		if (prefs != null) {
			// Same scheme as the shuffle mode, with OFF as the default.
			val = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (val == null) {
			if (playlist != null) {
				val = playlist.repeatMode;
			}
			else if (audioService != null) {
				val = audioService.getRepeatMode();
			}
			else {
				val = Playlist.RepeatMode.OFF;
			}
		}
		return val;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;
		int menuItemId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu  = menuItem.getSubMenu();
			if (submenu != null) {
				/* Determine which menu item to select by default. */
				menuItemId = getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				menuItem = submenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu  = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				// An unlisted mode falls through to the OFF item.
				switch (repeatMode) {
				default:
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				menuItem = submenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent;

		boolean handled = false;

		switch (menuItem.getItemId()) {
		case R.id.refresh: {
			/* Save the list position and expand the playlist again. */
			savePosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio194599_activity_title);
			handled = true;
			break; }
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// This item only shows a toast; no scrolling happens.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share: {
			String status = "";

			// Share text is built from the service's track when it has one, e.g. title "Song" with
			// a shareable URI gives the listening_to text for "Song", a space, then the URI.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isUriShareable()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				status = getNowPlayingText(playlist.getCurrentItem());
			}

			// If both sources produced nothing, the text falls back to a title formatted from
			// lastPlayedIndex.
			if (status.length() == 0) {
				status = getString(R.string.listening_to,
					TitleFormatter.format(this, lastPlayedIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(intent);

			handled = true;
			break; }
		// Repeat items count as handled only when a playlist exists; otherwise the superclass gets
		// them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// Shuffle items leave handled false, so the superclass also receives them after the mode
		// is applied.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Turning shuffle on reshuffles the local playlist; turning it off only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			/*
			 * If the playlist maintained by the service has the same tracks,
			 * use its mapping.
			 */
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local list or the two
				// orders differ; otherwise it keeps the mapping it already shares with the local
				// list.
				if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
					activePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		/* Save the new shuffle mode. */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		// Menu paths pass null and stay silent; button toggles pass a message.
		if (message != null && message.length() != 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById
			(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int iconColor;

			// SEQUENTIAL resets the plain shuffle drawable with the inactive tint. SHUFFLE keeps
			// the current drawable with the active tint. Any other mode falls back to the inactive
			// look and returns early.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				iconColor = inactiveColor;
				break;
			case SHUFFLE:
				iconColor = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is updated first, then the local playlist, then the icon, then the saved
		// preference.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		/* Save the new repeat mode. */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() != 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById
			(R.id.indicator_repeat);
		if (repeatButton != null) {
			int iconColor;

			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS ends tinted with
			// activeColor by the shared call after the switch, since that call replaces the
			// earlier primary-colour filter.
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				iconColor = inactiveColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				iconColor = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = activeColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored. The existing comment explains why one toast is
		// reused.
		if (message != null && message.length() != 0) {
			/*
			 * Re-use the same toast, or all the messages get queued
			 * and come back after you've stopped hitting play.
			 */
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*-------------------------------------------------------------------*/
	/*						SetRingtoneService Events					 */
	/*-------------------------------------------------------------------*/

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app662325.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*-------------------------------------------------------------------*/
	/*						PlaylistManager Events						 */
	/*-------------------------------------------------------------------*/

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// matchedId is computed before the local playlist is replaced. It is true when the
			// service has no playlist or holds the same one as the old local list.
			if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matchedId;

				matchedId = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				// The manager hands over the loaded playlist through a static holder; nothing
				// changes if it holds none.
				Playlist playlist2 = Audio194599_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					// Saved modes override whatever the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Writes the loaded list back through the manager.
					savePlaylist();
					if (matchedId) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// Restores the paused blink, since updateSeekBar alone only starts the ticker
					// for a playing track.
					if (audioService != null && isPlaybackOnPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						blinkCurrentTime();
					}
				}
			}
			else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is nothing stored to load, the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchedId;

				matchedId = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist playlist2 = Audio194599_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (matchedId) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws on an unknown name. Only
				// ERROR_EXPANDING gets a reaction, which hides the spinner.
				String key = intent.getStringExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.STATUS");
				if (key != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(key);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected in it when the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. With no service playlist, the
		// new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// Callers have already set the playlist field to newPlaylist, so this check
				// compares the service's list with the new one.
				if (!current.matches(playlist)) {
					// A service playing some other playlist keeps its list: the method returns
					// before handing anything over.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Finds the service's track in the new list. For example, if the service plays
					// the item at index 4 but the reloaded list has it at 2, indexOf or indexOfUri
					// finds 2.
					int reqIndex = current.getCurrentIndex();
					if (reqIndex == -1 || !AudioItem.areSame(
						current.getItem(reqIndex),
						audioService.getCurrentItem()))
					{
						AudioItem request = audioService.getCurrentItem();
						if (request != null) {
							reqIndex = newPlaylist.indexOf(request);
							if (reqIndex == -1) {
								reqIndex = newPlaylist.indexOfUri(request.uri);
							}
						}
						else {
							reqIndex = -1;
						}
					}
					// An index not found in the new list (-1) leaves its current index unchanged.
					if (newPlaylist.isValidIndex(reqIndex)) {
						newPlaylist.setCurrentIndex(reqIndex);
					}
				}
				// Copies the playback state so the new list reports what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void requestPlaylistLoad(long maxAge)
	{
		// The load, save and expand requests, and createLoadIntent, all use the same file name, so
		// they read and write one stored playlist.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.LOAD",
			null, this, Audio194599_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194599_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as the item-click and context-menu
		// callback; later calls just swap the playlist in.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio194599));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll position saved by savePosition; 0 if none was stored.
			int lastIdx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIdx);
			}
		}

		if (playlist != null && audioService != null) {
			// && binds tighter than ||, so this reads stopped OR (paused AND on another playlist).
			// A service paused on this same playlist isn't restarted.
			if (autoPlayTrack >= 0) {
				boolean matchedId = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchedId) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not playback started, so a launch request auto-plays at most
				// once.
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play, nothing else happens here.
				if (!autoPlayPending) {
					return;
				}
				boolean matchedId = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchedId) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylist()
	{
		// The playlist is placed in the manager's static holder before the SAVE request starts, so
		// the service can read it.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.SAVE",
			null, this, Audio194599_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194599_playlist.json");
		Audio194599_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Uses the application context, since the expansion may outlive this activity.
		Intent intent = new Intent("com.mivorio.dev661033.app662325.Audio194599.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio194599_PlaylistManager.class);
		// Seeds the manager with an empty playlist carrying the same folder, modes and id as
		// onCreate. The resource array ids follow so the service can fill it.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio194599/playlist_662325_661033_194599";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedPlaylistMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.id = getClass().getName();
		Audio194599_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILES_RES_ID", R.array
			.Audio194599_track_files);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TITLES_RES_ID", R.array
			.Audio194599_track_titles);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
			.Audio194599_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
			.Audio194599_track_types);
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.FILENAME", "Audio194599_playlist.json");
		// The service saves the expanded playlist to the file itself; the EXPANDED handler doesn't
		// save again.
		intent.putExtra("com.mivorio.dev661033.app662325.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		showRefreshAction();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Fills dialog 2 from the trackInfo fields. The title falls back to a placeholder, and
			// each other section hides its heading, line and text when its value is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView scrollText;
				scrollText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (scrollText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						scrollText.setText(trackInfoTitle);
					}
					else {
						scrollText.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerLine;
				headerLine = trackInfoView.findViewById(R.id.artist_heading);
				View leftLine;
				leftLine = trackInfoView.findViewById(R.id.artist_line);
				scrollText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.VISIBLE);
					}
					if (scrollText != null) {
						scrollText.setText(trackInfoArtist);
						scrollText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.GONE);
					}
					if (scrollText != null) {
						scrollText.setVisibility(View.GONE);
					}
				}
				headerLine = trackInfoView.findViewById(R.id.album_heading);
				leftLine = trackInfoView.findViewById(R.id.album_line);
				scrollText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.VISIBLE);
					}
					if (scrollText != null) {
						scrollText.setText(trackInfoAlbum);
						scrollText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.GONE);
					}
					if (scrollText != null) {
						scrollText.setVisibility(View.GONE);
					}
				}

				headerLine = trackInfoView.findViewById(R.id.year_heading);
				leftLine = trackInfoView.findViewById(R.id.year_line);
				scrollText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.VISIBLE);
					}
					if (scrollText != null) {
						scrollText.setText(trackInfoYear);
						scrollText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.GONE);
					}
					if (scrollText != null) {
						scrollText.setVisibility(View.GONE);
					}
				}
				headerLine = trackInfoView.findViewById(R.id.shoutcast_heading);
				leftLine = trackInfoView.findViewById(R.id.shoutcast_line);
				scrollText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.VISIBLE);
					}
					if (scrollText != null) {
						scrollText.setText(trackInfoShoutcast);
						scrollText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.GONE);
					}
					if (scrollText != null) {
						scrollText.setVisibility(View.GONE);
					}
				}
				headerLine = trackInfoView.findViewById(R.id.description_heading);
				leftLine = trackInfoView.findViewById(R.id.description_line);
				scrollText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.VISIBLE);
					}
					if (scrollText != null) {
						scrollText.setText(trackInfoDescription);
						scrollText.setVisibility(View.VISIBLE);
						final ScrollView scroller;
						scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the saved offset.
							scroller.post(new Runnable()
							{
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (leftLine != null) {
						leftLine.setVisibility(View.GONE);
					}
					if (scrollText != null) {
						scrollText.setVisibility(View.GONE);
					}
				}
			}
			break; }
		case 3: {
			// Dialog 3 is the progress dialog; preparing it starts the fetch for
			// gettingTrackInfoItem.
			final AudioItem item = gettingTrackInfoItem;

			// With no item (for example a restored progress dialog), the dialog removes itself.
			// The removal is posted so it runs after this prepare call returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable()
					{
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}

			// Live streams fetch stream metadata unless their URL is the last one that failed; a
			// failed URL gets the dialog with empty metadata right away.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					gettingTrackInfoItem = item;
					HtmlFetchTask.ResultCallback shoutcastListener = new HtmlFetchTask.ResultCallback()
					{
						@Override
						public void onResult(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
							// Only codes -3 and -1 keep the url; other codes are ignored.
							if (code == -3 || code == -1) {
								lastBadHtml = url;
							}
						}
					};
					HtmlFetchTask fetchTask = new HtmlFetchTask(shoutcastListener);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] {item.uri});
				}
				else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
				break;
			}

			gettingTrackInfoItem = item;
			// File tracks use a TrackInfoListener whose result is applied on the main thread
			// through the handler, replacing the progress dialog with dialog 2.
			TrackInfoListener listener = new TrackInfoListener()
			{
				@Override
				public void onTrackInfo(TrackInfo info)
				{
					final String title = info.title, artist = info.artist, album = info.album, year = info.year;
					trackInfoTask = null;
					gettingTrackInfoItem = null;

					if (handler != null) {
						handler.post(new Runnable()
						{
							public void run() {
								removeDialog(3);
								// An empty or missing tag title falls back to the playlist item's
								// title.
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				trackInfoTask = task;
				try {
					String uri = item.uri;
					String folder = playlist != null ? playlist.folder : "Audio194599/playlist_662325_661033_194599";
					// Example: folder "Audio194599/playlist_662325_661033_194599" and URI "a.mp3"
					// give "Audio194599/playlist_662325_661033_194599/a.mp3"; a null or empty
					// folder uses the URI alone.
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
				}
				catch (IOException ex) {
					ex.printStackTrace();
					trackInfoTask = null;
					gettingTrackInfoItem = null;

					if (handler != null) {
						handler.post(new Runnable()
						{
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
			else {
				// Non-asset tracks have their info read from the URI by a separate task.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
			}
			break; }
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Fetch state is cleared at once; the dialog work is posted to the main thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String title;
					String shoutcast;

					// Identity comparison against the shared empty instance marks "no metadata":
					// the title stays plain and the stream section stays empty.
					if (info == null || info == ShoutcastInfo.empty()) {
						title = item.title;
						shoutcast = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty song title is appended after two line separators, e.g.
						// "Station", blank line, "Now Song".
						title = info.getSongTitle().length() > 0
							? item.title + lineSeparator + lineSeparator + info.getSongTitle()
							: item.title;

						// A non-zero streamStatus counts as online. The status is followed by
						// current and unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
						shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners));
						shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners));
						shoutcast += lineSeparator + getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Its result is unused here.
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
		// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog. OK and cancel
		// clear showingTrackInfo so the dialog isn't restored after recreation.
		case 2: {
			int layoutRes;
			layoutRes = R.layout.audio_track_info;
			LayoutInflater inflater;
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(layoutRes, null);
			android.support.v7.app.AlertDialog.Builder builder;
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create(); }
		// Dialog 3 is an indeterminate progress dialog; cancelling it aborts the running fetch and
		// clears the pending item.
		case 3: {
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						/* mayInterruptIfRunning. */
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break; }
		}

		// Unknown ids go to the superclass.
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/*-------------------------------------------------------------------*/
	/*							Context Menu 							 */
	/*-------------------------------------------------------------------*/

	@Override
	public void onCreateItemMenu(ContextMenu menu, int position)
	{
		// Each entry stores the list position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony; hasPhoneService is false on devices
			// reporting PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the list position set in onCreateItemMenu.
		final int position = menuItem.getItemId();

		if (position != -1) {
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
			// Showing dialog 3 triggers the fetch in onPrepareDialog for the item stored here.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						gettingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// If system settings can be written, the storage permission step follows; otherwise
			// the user is first sent to the write-settings screen, and onActivityResult resumes
			// from there.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Shares the selected item's text; a missing item or playlist gives an error toast
			// instead.
			case 4: {
				Intent intent = null;

				if (shareAllowed) {
					int messageId;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = getNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									TitleFormatter.format(this, lastPlayedIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break; }
			// Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent that
			// the cache service fires after downloading. Live streams and non-downloadable items
			// are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator so it
						// isn't matched with an earlier one built from an equal intent.
						int iQuery = IdGenerator.next();
						final Playlist currentList = playlist;
						String title = item.title;

						Intent intent = new Intent("com.mivorio.dev661033.app662325.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_ID", currentList.id);
						}
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_MANAGER_PREFIX",
							Audio194599_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev661033.app662325.extra.TITLE", title);
						}

						Intent loadIntent;
						// Also passes a pending LOAD intent, so the playlist can be reloaded from
						// its file when playback starts.
						loadIntent = Audio194599_PlaylistManager.createLoadIntent(this,
							"Audio194599_playlist.json");
						intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, iQuery,
							intent, 0);
						if (playIntent != null) {
							// A bound cache service is called directly; otherwise it is started
							// with the DOWNLOAD action and the same auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, playIntent);
							}
							else {
								intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT",
									playIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getString(R.string.Audio194599_activity_title);
						return true;
					}
				}
				break; }
			// Download only, with auto-play off.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream())
					{
						Intent intent;
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break; }
			// Cancelling a download requires the bound cache service; otherwise the superclass
			// gets the item.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break; }
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio194599_activity_title);
				return true;
			// Pause, like stop below, acts only when the service is playing this playlist at this
			// position.
			case 16: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
					return true;
				}
				break; }
			case 17: {
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
					return true;
				}
				break; }
			// Restart from zero: the current track is also seeked to 0, and any track gets its
			// stored progress reset when the cache service is bound. Rows are then redrawn.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean playlistSynced = false;
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						playlistSynced = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						playlistSynced = true;
					}

					if (playlistSynced) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break; }
			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// isn't bound.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						}
						else {
							Intent intent;
							intent = new Intent("com.mivorio.dev661033.app662325.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break; }
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Known groups that didn't return earlier still report the item as handled.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/*-------------------------------------------------------------------*/
	/*							Permissions								 */
	/*-------------------------------------------------------------------*/

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so this is true
		// there.
		boolean settingsAllowed = true;
		if (Build.VERSION.SDK_INT >= 23) {
			settingsAllowed = Settings.System.canWrite(Audio194599.this);
		}
		return settingsAllowed;
	}

	private void requestStoragePermission(int requestType, int itemIndex)
	{
		// The request is stored first because the outcome may arrive later through dialogs or
		// onRequestPermissionsResult.
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(Audio194599.this,
			"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the system request is made only after the user
			// confirms it. The request type is used as the request code, so
			// onRequestPermissionsResult receives 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio194599.this, new String[]
								{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else {
				// You don't have permission so request it
				ActivityCompat.requestPermissions(this, new String[]
				{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		}
		else {
			/* The permission has been granted. */
			switch (requestType) {
			// With the permission already granted, the sound is set at once and the pending
			// request cleared.
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex,
					RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestType, int itemIndex)
	{
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult handles.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev661033.app662325");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		// Request codes equal the ringtone request types, and the stored pendingItemIndex supplies
		// the track.
		switch (requestCode) {
		case 1:
			/* "Set As Ringtone" has been chosen. */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			/* "Set As Notification" has been chosen. */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			/* "Set As Alarm" has been chosen. */
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// On return from the settings screen, a granted write permission continues to the storage
		// step with the stored request; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*-------------------------------------------------------------------*/
	/*						Set As Ringtone, etc.						 */
	/*-------------------------------------------------------------------*/

	private boolean hasPhoneService()
	{
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE gives
		// false.
		boolean hasPhoneService = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		if (telephonyManager != null
			&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhoneService = false;
		}
		return hasPhoneService;
	}

	private void setAsRingtone(int index, int ringtoneType)
	{
		final AudioItem item;
		String resourceRef;
		int msgLen;

		// Requires mounted external storage. Live streams are rejected, and so is the ringtone
		// type on devices without phone service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						resourceRef = getRingtoneTypeLabel(ringtoneType);
						msgLen = R.string.unable_to_set_live_stream;
						String message;
						message = getString(msgLen, resourceRef);
						Toast.makeText(Audio194599.this,
							message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						msgLen = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(Audio194599.this,
							msgLen, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, its folder and the type; its result
					// broadcasts go to SetRingtoneReceiver.
					Intent intent = new Intent(Audio194599.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app662325.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			resourceRef = getRingtoneTypeLabel(ringtoneType);
			msgLen = R.string.unable_to_set_no_external_storage;
			String message;
			message = getString(msgLen, resourceRef);
			Toast.makeText(Audio194599.this,
				message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resId;
		// Maps the three RingtoneManager types to labels; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/*-------------------------------------------------------------------*/
	/*					PlaylistAdapter.ItemClickListener				 */
	/*-------------------------------------------------------------------*/

	/**
	 * Starts playing the selected item.
	 *
	 * Called when the user selects a list item.
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as -1 for a row without a position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio194599_activity_title);
	}

	/*-------------------------------------------------------------------*/
	/*						Transport Controls							 */
	/*-------------------------------------------------------------------*/

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();

		// Hands the local playlist to the service and plays its current index, or 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app662325.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio194599_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaybackOnPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaybackOnPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode playlistMode;

			/* Toggle between sequential and shuffled playback. */
			playlistMode = getSavedPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode;

			repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				/* Turn repeat off. */
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/*-------------------------------------------------------------------*/
	/*								Timer								 */
	/*-------------------------------------------------------------------*/

	private Runnable progressRunnable = new Runnable()
	{
		// Updates the bar and elapsed label once a second and reposts itself only while playing,
		// so pausing or stopping ends the loop.
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/*-------------------------------------------------------------------*/
	/*				Interface - AudioServiceReceiver					 */
	/*-------------------------------------------------------------------*/

	/**
	 * Receiver class for information from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (isPlaybackOnPlaylist()) {
				if ("com.mivorio.dev661033.app662325.broadcast.STATE_CHANGED".equals(action)) {
					String status = intent.getStringExtra(
						"com.mivorio.dev661033.app662325.extra.STATE");
					intent.getIntExtra("com.mivorio.dev661033.app662325.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
					switch (state) {
					// Preparing already shows the pause button and resets the elapsed time before
					// playback starts.
					case Preparing:
						/* Show the title. */
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						startProgressTicker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop, a real title is blanked but the "no track" placeholder stays.
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						startProgressTicker();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar refreshes the duration and restarts the one-second update
						// loop.
						updateSeekBar();
						updatePlayPauseVisibility(true);
						startProgressTicker();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						blinkCurrentTime();
						break;
					default:
						break;
					}
					// Every state change redraws the rows, which reflect the playing item.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev661033.app662325.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
							"com.mivorio.dev661033.app662325.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev661033.app662325.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra(
						"com.mivorio.dev661033.app662325.extra.NOW_PLAYING_TEXT");
					// Empty text shows the placeholder. When stopped while a real title is shown,
					// the title is blanked instead.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev661033.app662325.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev661033.app662325.broadcast.ERROR".equals(action)) {
					// The error message becomes the title; since it isn't the placeholder,
					// updateSeekBar won't overwrite it.
					String message = intent.getStringExtra(
						"com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receiver class for cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/*-------------------------------------------------------------------*/
	/*							Service Connection						 */
	/*-------------------------------------------------------------------*/

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder audioBinder = (ServiceBinder) binder;

			// The binder carries a reference to the service instance.
			audioService = (AudioService) audioBinder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Restores the paused blink that updateSeekBar doesn't start.
			if (audioService != null && isPlaybackOnPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				blinkCurrentTime();
			}

			// Both nulls skip all playlist sync and auto-play below, but the mode icons are still
			// refreshed.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// If the service holds a non-empty copy of the same playlist, its instance is
					// adopted so both share one current index and state. A different non-empty
					// playlist is left alone.
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else {
					// A service with no playlist or an empty one is given the local playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Unlike refreshList, auto-play here starts without checking whether the service
				// is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getSavedPlaylistMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		// Only the bound flag is reset; onStart binds again if needed.
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/***********************************************************************
	 *						  Cache Sync Task								*
	 **********************************************************************/

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * cached files and the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio194599 activity;

		@Override
		protected Object doInBackground(Object[] unused)
		{
			// Runs off the main thread, reconciling each item's cache entry with the files on disk
			// and the service's playback.
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService cacheService = activity.audioCacheService;
				boolean cacheAudio = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean activeTrack = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// When this playlist isn't the service's, items are compared against an empty
					// item.
					AudioItem current = activeTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each pass, so onStop's cancel ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playerMatch = item.isSameAs(current);
							if (cacheService.isReady(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Pinned entries are unpinned when caching is off or the file is
								// gone. Downloaded entries are pinned when the file exists,
								// otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!(cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setPinned(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									}
									else {
										cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items are downloaded. Entries
								// marked PLAYING or STREAMING that aren't the service's current
								// track become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
										&& !item.type.isLiveStream())
									{
										cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!activeTrack || !playerMatch))
								{
									cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED. A
							// stopped current track is skipped by continue.
							if (activeTrack && playerMatch) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.updateStatus(uri, newState);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a service only pin state is reconciled; entries that are neither
					// pinned nor downloaded are skipped.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isReady(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setPinned(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setPinned(uri, true);
									}
									else {
										cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}

			// The boxed result tells onPostExecute whether any entry changed.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object modified)
		{
			boolean modified_ = (Boolean) modified;
			// Rows are redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && modified_ && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns true if the cached file of the given name exists.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		// A null or empty name, or an unbound cache service, counts as not available.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlaybackOnPlaylist()
	{
		// Central check that the service is bound and playing this activity's playlist; most
		// control updates and broadcast handling depend on it.
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/*-------------------------------------------------------------------*/
	/*								Misc								 */
	/*-------------------------------------------------------------------*/

	private boolean isNewHtml(String html) {
		// A null URL is never new; otherwise it is new unless it equals the last failed URL.
		return html != null && !html.equals(lastBadHtml);
	}

	private String getNowPlayingText(AudioItem item)
	{
		String status = "";

		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
		// shareable URI is appended after a space.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUriShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				status = title;
			}
			else {
				// Without a title the URI alone is used, and an empty one leaves the text empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					status = item.uri;
				}
			}
		}
		// The result is wrapped in the listening_to format string.
		status = getString(R.string.listening_to, status);
		return status;
	}
}
